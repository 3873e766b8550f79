/*
 * Hosts the signed-in web pages in a WebView and connects them to native screens. onCreate drops
 * any stored token and asks for a new one. When the token arrives, newTokenSet starts the native
 * requests, and one of them sets rtsUnavailable, which navigateToRTS later reads. A stored renew
 * flag picks the layout and start page, and chooses between a custom toolbar and a navigation
 * drawer. The web client sends sign-in and glass-claim URLs to other activities and injects script
 * that calls back through the registered JavaScript interface. For image uploads, the page's
 * callback waits in uploadMessage until onActivityResult hands it the picked image or null.
 */
package alneria.autoownersmobile.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import alneria.autoownersmobile.activity.rts.ErrorActivity;
import alneria.autoownersmobile.activity.rts.WhichVehicleActivity;
import alneria.autoownersmobile.client.C2LogClient;
import alneria.autoownersmobile.client.ContentWebViewClient;
import alneria.autoownersmobile.global.GlobalVariables;
import alneria.autoownersmobile.global.GlobalWebView;
import alneria.autoownersmobile.listener.FileDownloadListener;
import alneria.autoownersmobile.listener.SwipeRefreshListener;
import alneria.autoownersmobile.util.AoToolbar;
import alneria.autoownersmobile.util.EncryptedPreferencesUtility;
import alneria.autoownersmobile.util.JWTAuthenticationService;
import alneria.autoownersmobile.util.NetworkConnectionUtils;
import alneria.autoownersmobile.util.RTSWebServices;
import alneria.autoownersmobile.util.ToggleChecker;
import alneria.autoownersmobile.util.ToolbarUtility;
import alneria.autoownersmobile.util.documents.OfflineDocumentsHttpClient;

import com.android.volley.Response;
import com.alneria.autoownersmobile.BuildConfig;
import com.alneria.autoownersmobile.R;
import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, JWTAuthenticationService.NewTokenCallback {
    public static final int PERMISSION_REQUEST_CODE = 1;
    public static final int PERMISSION_WRITE_REQUEST_CODE = 2;
    /**
     * Request code shared by both image pickers; onActivityResult only handles results that carry
     * it.
     */
    private static final int REQUEST_SELECT_FILE = 100;

    // Web views.
    private WebView webView;
    /**
     * Shows the pages; webView above only holds the instance taken from GlobalWebView.
     */
    private WebView mainWebView;

    // Toolbar/nav items.
    private String url;
    private ToolbarUtility toolbarUtility;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;

    // Refresh.
    private SwipeRefreshLayout swipeRefreshLayout;

    // uploading photos.
    private ValueCallback<Uri[]> uploadMessage;
    /**
     * Latest callback handed over by the page's file chooser; it is copied into uploadMessage when
     * a picker starts, so the pending upload is whatever uploadMessage holds.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private WebChromeClient.FileChooserParams fileChooserParams;
    /**
     * A file: URI for the temp file the camera was told to write to; onActivityResult falls back
     * to it when the picker result has no data string.
     */
    private String mCameraPhotoPath;

    private C2LogClient c2LogClient;

    private AoToolbar aoToolbar;

    private NetworkConnectionUtils connection;

    /**
     * Starts false and is changed only by statusResponse, so navigateToRTS opens the vehicle
     * screen until a status reply says otherwise.
     */
    private boolean rtsUnavailable = false;
    /**
     * Read once in onCreate (default false); it picks the layout, the home page, toolbar or
     * drawer, and what back does at the task root.
     */
    private boolean isRenewToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The callback is registered before the request, so newTokenSet, and with it
        // makeNativeRequests, runs once the new token is set.
        JWTAuthenticationService jwtAuthenticationService = new JWTAuthenticationService();
        jwtAuthenticationService.removeToken(this);
        jwtAuthenticationService.setNewTokenCallback(this);
        jwtAuthenticationService.getNewToken(this);

        // Remote debugging of web contents is enabled only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        super.onCreate(savedInstanceState);

        SharedPreferences encryptedPreferences = EncryptedPreferencesUtility.getEncryptedPreferences(this);
        isRenewToggle = encryptedPreferences.getBoolean("RENEW_TOGGLE", false);

        Intent intent = getIntent();
        // A pageToLoad is kept only if it begins with one of the three accepted /cp/ roots. A
        // missing or foreign URL is replaced by the root URI plus my-account in renew mode, or
        // ui/home otherwise.
        url = intent.getStringExtra("pageToLoad");
        if(url == null ||
                (!(url.startsWith("https://customercenter.example/cp/") ||
                        url.startsWith("https://customercenter-user.example/cp/") ||
                        url.startsWith("https://customercenter-test.example/cp/")))) {
                url = GlobalVariables.getRootUri(this) + (isRenewToggle ? "my-account" : "ui/home");
        }
        connection = new NetworkConnectionUtils(this);

        // The layout must be set before any findViewById call below, and both layouts must supply
        // the same view ids used here.
        setContentView(isRenewToggle ? R.layout.activity_main : R.layout.old_activity_main);

        swipeRefreshLayout = findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.colorAccent));

        webView = GlobalWebView.getInstance().getWebView();
        c2LogClient = new C2LogClient(this);
        mainWebView = findViewById(R.id.mainWebView);
        mainWebView.getSettings().setJavaScriptEnabled(true);
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // Appends the app marker and version code to the default agent; for version code 42 the
        // agent ends in "/AOApp Android 42".
        mainWebView.getSettings().setUserAgentString(mainWebView.getSettings().getUserAgentString() + "/AOApp Android " + BuildConfig.VERSION_CODE);
        mainWebView.getSettings().setAllowFileAccess(true);
        mainWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mainWebView.getSettings().setDomStorageEnabled(true);
        mainWebView.getSettings().setDatabaseEnabled(true);
        mainWebView.getSettings().setLoadWithOverviewMode(true);
        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are accepted for this view as well as first-party ones.
        CookieManager.getInstance().setAcceptThirdPartyCookies(mainWebView, true);
        mainWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mainWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Returning true marks the console message as handled.
                super.onConsoleMessage(consoleMessage);
                return true;
            }

            // upload photos
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                // An earlier pending upload is answered with null before the new callback is
                // stored, so the page is not left waiting on it. Returning true tells the WebView
                // that the app will deliver the result through filePathCallback.
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }
                MainActivity.this.setFilePathCallback(filePathCallback);
                MainActivity.this.setFileChooserParams(fileChooserParams);
                MainActivity.this.startSelectionNoCamera();
                return true;
            }
        });

        mainWebView.setWebViewClient(new ContentWebViewClient(this, this, connection, swipeRefreshLayout) {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
                // The request-based variant passes its URL string to the string variant, so both
                // paths share one set of routing rules.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String pageUrl) {
                // A URL containing sign-in or ui/login ends this session. The shared WebView is
                // dropped, BioLoginActivity starts with clearSessionData and the URL, and this
                // activity finishes. Returning true keeps the WebView from loading the page
                // itself.
                if (pageUrl.contains("sign-in") || pageUrl.contains("ui/login")) {
                    final Intent intent = new Intent(MainActivity.this, BioLoginActivity.class);
                    intent.putExtra("clearSessionData", true);
                    intent.putExtra("pageToLoad", pageUrl);

                    GlobalWebView.getInstance().removeWebView();
                    startActivity(intent);
                    finish();
                    return true;
                } else if (pageUrl.contains("glassclaim")) {
                    // Glass-claim pages open in WebOnlyActivity on top of this one, and this
                    // activity stays open underneath.
                    final Intent intent = new Intent(MainActivity.this, WebOnlyActivity.class);
                    intent.putExtra("pageToLoad", pageUrl);

                    startActivity(intent);
                    return true;
                } else {
                    // Else not CP
                    return super.shouldOverrideUrlLoading(view, pageUrl);
                }
            }

            @Override
            public void onPageStarted(WebView webView, String pageUrl, Bitmap bitmap) {
                // Only renew mode has aoToolbar. Its back button is hidden on the my-account home
                // page and shown on every other page.
                if (isRenewToggle) {
                    aoToolbar.getBackButton().setVisibility(
                            pageUrl.contains("my-account") ?
                                    View.INVISIBLE :
                                    View.VISIBLE
                    );
                }

                super.onPageStarted(webView, pageUrl, bitmap);
            }

            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                InstrumentationCallbacks.onPageFinishedCalled(this, view, pageUrl);
                // After my-account loads, the road-trouble button's click is rebound to
                // navigateToRTS. After the user agreement loads, its close button is rebound to
                // native back handling. Both calls go through the interface name registered in
                // onCreate.
                if (pageUrl.contains("my-account")) {
                    view.evaluateJavascript("" +
                            "var roadTroubleServiceButton = document.getElementById('home-roadTroubleService');" +
                            "if (roadTroubleServiceButton) {" +
                                "    roadTroubleServiceButton.onclick = function() {" +
                                    "        MainActivityJavascriptInterface.navigateToRTS();" +
                                "    };" +
                            "}",
                            null
                    );
                } else if (pageUrl.contains("customer-user-agreement")) {
                    view.evaluateJavascript("" +
                            "var userAgreementCloseButton = document.getElementById('userAgreement-close');" +
                            "if (userAgreementCloseButton) {" +
                                "    userAgreementCloseButton.onclick = function() {" +
                                    "        MainActivityJavascriptInterface.onBackPressedJavascriptInterface();" +
                                "    };" +
                            "}",
                            null
                    );
                }

                super.onPageFinished(view, pageUrl);
            }
        });

        // Downloads started by the page go to FileDownloadListener; the permission result for code
        // 1 installs it again.
        prepareForDownloads();

        toolbarUtility = new ToolbarUtility();

        InstrumentationCallbacks.loadUrlCalled(mainWebView);
        mainWebView.loadUrl(url);
        // Page script reaches navigateToRTS and onBackPressedJavascriptInterface under this name,
        // the same name the injected scripts call.
        mainWebView.addJavascriptInterface(this, "MainActivityJavascriptInterface");
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshListener(mainWebView));

        if (isRenewToggle) {
            aoToolbar = new AoToolbar(this, mainWebView);
            // The button starts hidden; onPageStarted shows it on any page whose URL lacks
            // my-account.
            aoToolbar.getBackButton().setVisibility(View.INVISIBLE);
            setSupportActionBar(aoToolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        } else {
            // Navigation - old only
            setupDrawer();
        }

        SharedPreferences.Editor editor = encryptedPreferences.edit();
        // Both buttons set USE_BIOMETRICS_PROMPTED, so the question is asked only until it is
        // answered. Dismissing the dialog without a button leaves the flag unset, and the dialog
        // shows again on the next onCreate.
        if (!encryptedPreferences.getBoolean("USE_BIOMETRICS_PROMPTED", false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
            builder.setMessage(R.string.biometric_prompt);
            builder.setPositiveButton("Yes", (dialog, which) -> {
                editor.putBoolean("USE_BIOMETRICS", true);
                editor.putBoolean("USE_BIOMETRICS_PROMPTED", true);
                editor.apply();
            });
            builder.setNegativeButton("No", (dialog, which) -> {
                editor.putBoolean("USE_BIOMETRICS", false);
                editor.putBoolean("USE_BIOMETRICS_PROMPTED", true);
                editor.apply();
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    // Methods for uploading photos.
    private void setFilePathCallback(ValueCallback<Uri[]> filePathCallback) {
        this.filePathCallback = filePathCallback;
    }

    private void setFileChooserParams(WebChromeClient.FileChooserParams fileChooserParams) {
        this.fileChooserParams = fileChooserParams;
    }

    /**
     * Offers the gallery plus a camera capture into a new temp file, and returns whether a chooser
     * could be started. It is reached only when the write permission (code 2) is granted. If the
     * temp file cannot be created, the camera option is dropped and only the gallery is offered.
     */
    private boolean startPhotoSelection() {
        uploadMessage = filePathCallback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");

        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File photoFile = null;
        try {
            photoFile = createImageFile();
        } catch (IOException ex) {
            FirebaseCrashlytics.getInstance().log("Unable to create Image File ::" + ex);
        }
        if (photoFile != null) {
            // The file: prefix lets onActivityResult turn this string straight into a file URI
            // with Uri.parse.
            mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
            captureIntent.putExtra("PhotoPath", mCameraPhotoPath);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        } else {
            captureIntent = null;
        }
        Intent chooserInt = new Intent(Intent.ACTION_CHOOSER);
        chooserInt.putExtra(Intent.EXTRA_INTENT, intent);
        chooserInt.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        chooserInt.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                captureIntent != null ? new Intent[] { captureIntent } : new Intent[ 0 ] );

        try {
            startActivityForResult(chooserInt, REQUEST_SELECT_FILE);
            return true;
        } catch (ActivityNotFoundException ex) {
            uploadMessage = null;
            Toast.makeText(getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
            FirebaseCrashlytics.getInstance().log("File chooser error ::" + ex);
            return false;
        }
    }

    /**
     * Gallery-only picker, used by the page's file chooser and when the write permission is
     * denied. It returns false and shows a toast if no app can handle the request.
     */
    public boolean startSelectionNoCamera() {
        uploadMessage = filePathCallback;

        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");

        try {
            startActivityForResult(intent, REQUEST_SELECT_FILE);
            return true;
        } catch (final ActivityNotFoundException e) {
            uploadMessage = null;
            Toast.makeText(getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
            FirebaseCrashlytics.getInstance().log("File chooser error :: " + e);
            return false;
        }
    }

    private File createImageFile() throws IOException {
        // The name is JPEG_ plus the current time to the second. createTempFile adds a unique part
        // and .jpg, so two photos taken in the same second still get different files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);

        return File.createTempFile(
                imageFileName,
                ".jpg",
                storageDir
        );
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // An empty grantResults array, as on a cancelled request, counts as denied. For code 2 the
        // page's upload is served either way: with the camera when granted, gallery-only when not.
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    prepareForDownloads();
                }
                break;
            case PERMISSION_WRITE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startPhotoSelection();
                } else {
                    startSelectionNoCamera();
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void prepareForDownloads() {
        mainWebView.setDownloadListener(new FileDownloadListener(this));
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Uploading images
        if (requestCode == REQUEST_SELECT_FILE) {
            // Trace of the outcomes: RESULT_OK with a data string delivers that URI. RESULT_OK
            // without data delivers the camera path, or null if there is none. RESULT_CANCELED
            // delivers null with no toast. Any other code shows the error toast and delivers null.
            Uri[] results = null;
            // Check that the response is a good one
            if (resultCode == Activity.RESULT_OK && uploadMessage != null) {
                if (intent == null || intent.getDataString() == null) {
                    // If there is not data, then we may have taken a photo
                    if (mCameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                    }
                } else {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
                uploadMessage.onReceiveValue(results);
            } else {
                if (resultCode != Activity.RESULT_CANCELED) {
                    Toast.makeText(getApplicationContext(), "Error uploading image", Toast.LENGTH_LONG).show();
                }
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                }

            }
            // Cleared after every result, so a later result with this code cannot reach a callback
            // that was already answered.
            uploadMessage = null;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    // Navigation setup
    private void setupDrawer() {
        navigationView = findViewById(R.id.navigation_view);
        Toolbar toolbar = findViewById(R.id.toolbar);

        // Only the test and user hosts get the smaller environment logo; the production host keeps
        // the default one.
        if (url.startsWith("https://customercenter-test.example/cp/") ||
                url.startsWith("https://customercenter-user.example/cp/")) {
            displayNonProdLogo();
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        drawerLayout = findViewById(R.id.drawer_layout);
        // Closing the drawer resets the menu through toolbarUtility. Both open and close refresh
        // the options menu.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                toolbarUtility.resetMenu(navigationView);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        toolbarUtility.navigationSetup(navigationView, this, findViewById(R.id.phone_image));
    }

    // Simple navigation method for nav menu.
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Every item except rts is loaded by toolbarUtility, which receives the drawer. The rts
        // item opens the native flow, so the drawer is closed here.
        if (menuItem.getItemId() != R.id.rts) {
            toolbarUtility.loadPage(this, menuItem.getItemId(), drawerLayout);
        } else {
            navigateToRTS();
            drawerLayout.closeDrawers();
        }
        return true;
    }

    /**
     * Called from the drawer menu and from page script. It opens ErrorActivity when the last
     * status check marked RTS unavailable, and WhichVehicleActivity otherwise. The shared WebView
     * is dropped and this activity finishes, so this activity is not left in the back stack.
     */
    @JavascriptInterface
    public void navigateToRTS() {
       final Intent intent;

        if (rtsUnavailable) {
            intent = new Intent(this, ErrorActivity.class);
        } else {
            intent = new Intent(this, WhichVehicleActivity.class);
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        GlobalWebView.getInstance().removeWebView();
        startActivity(intent);
        finish();
    }

    @JavascriptInterface
    public void onBackPressedJavascriptInterface() {
        // JavaScript interface calls arrive off the UI thread, so back handling is posted to the
        // web view's thread.
        mainWebView.post(this::onBackPressed);
    }

    /**
     * Runs once per new token. It fires four separate requests without waiting on any of them;
     * only the status check below writes state in this activity.
     */
    private void makeNativeRequests() {
        RTSWebServices rtsWebServices = new RTSWebServices();
        // Check if RTS is unavailable
        rtsWebServices.isRTSUnavailable(this, statusResponse());
        // Get native docs
        OfflineDocumentsHttpClient.getOfflineDocuments(this);
        // Get the RTS toggle
        rtsWebServices.getRtsToggle(this);
        // Check whether to reveal Safelite
        new ToggleChecker().revealSafelite(this);
    }

    // Check RTS status responses
    private Response.Listener<String> statusResponse() {
        // Expects a JSON object with a boolean android field. RTS counts as unavailable when that
        // field is true or the connection check fails: {"android":false} on a valid connection
        // gives false. Bad JSON or a missing field is logged and leaves the flag unchanged.
        return result -> {
            try {
                JSONObject jsonObject = new JSONObject(result);
                final NetworkConnectionUtils utils = new NetworkConnectionUtils(this);

                rtsUnavailable = jsonObject.getBoolean("android") || !utils.isConnectionValid();
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().log("RTS status failed :: " + e.getLocalizedMessage());
            }
        };
    }

    @Override
    public void onBackPressed() {
        // Web history is used first. At the task root, renew mode signs out through the toolbar
        // button, and old mode opens a fresh login task. Elsewhere the default back runs with no
        // transition animation.
        if (mainWebView.canGoBack()) {
            mainWebView.goBack();
        } else if (isTaskRoot()) {
            if (isRenewToggle) {
                aoToolbar.getSignOutButton().callOnClick();
            } else {
                Intent intent = new Intent(this, BioLoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                GlobalWebView.getInstance().removeWebView();
                startActivity(intent);
                finish();
            }
        } else {
            super.onBackPressed();
            overridePendingTransition(0, 0);
        }
    }

    private void displayNonProdLogo() {
        ImageView logo = findViewById(R.id.toolbar_logo_image);

        if (url.startsWith("https://customercenter-test.example/cp/")) {
            logo.setImageResource(R.drawable.aologo_test);
        } else if (url.startsWith("https://customercenter-user.example/cp/")) {
            logo.setImageResource(R.drawable.aologo_user);
        }
        // The environment logo is drawn at 55% of its size in both directions.
        logo.setScaleX(.55f);
        logo.setScaleY(.55f);
    }

    @Override
    public void newTokenSet(String token) {
        // Native requests wait until a token exists, so they run only after the request made in
        // onCreate succeeds.
        makeNativeRequests();
    }

    /**
     * The error is logged to the checkpoint endpoint and analytics records the reply, but the
     * redirect does not wait for it. The login screen starts in a cleared task with flags that
     * clear session data and mark the 500 case.
     */
    public void internalServerErrorRedirect(final String username) {
        final Intent intent = new Intent(this, BioLoginActivity.class);

        c2LogClient.logError(
                "500 page returned for user: " + username,
                GlobalVariables.getRootUri(MainActivity.this) + "mobile-api/checkpoint",
                response -> FirebaseAnalytics.getInstance(MainActivity.this).logEvent("android_500_error", null),
                error -> FirebaseCrashlytics.getInstance().log("Android 500 Log Error :: " + error.toString())
        );

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("clearSessionData", true);
        intent.putExtra("ERROR_500_PAGE", true);
        GlobalWebView.getInstance().removeWebView();
        startActivity(intent);
        finish();
    }
}
