/*
 * Hosts a WebView that opens the URL passed as the "pageToLoad" extra and decides, navigation by
 * navigation, whether to stay in the page or hand off to a native screen. Sign-in and login routes
 * go to BioLoginActivity, and "my-account" or "/home" routes go to MainActivity; any other URL
 * falls through to ContentWebViewClient. A password change made inside the web page is tracked in
 * isPasswordUpdatedViaModal, which shouldOverrideUrlLoading and onPageFinished both set and which
 * forces the next intercepted navigation to the login screen. The chrome client sends selected
 * popup links to an external app and parks geolocation callbacks in fields until
 * onRequestPermissionsResult answers them. A JavaScript bridge lets the page's agreement close
 * button run the same back logic as the hardware button.
 */
package alneria.autoownersmobile.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import alneria.autoownersmobile.activity.rts.WhichVehicleActivity;
import alneria.autoownersmobile.client.ContentWebViewClient;
import alneria.autoownersmobile.global.GlobalVariables;
import alneria.autoownersmobile.listener.SwipeRefreshListener;
import alneria.autoownersmobile.util.NetworkConnectionUtils;

import com.alneria.autoownersmobile.BuildConfig;
import com.alneria.autoownersmobile.R;

public class WebOnlyActivity extends AppCompatActivity {

    private WebView webView;
    private String url;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Only ever set to true here; once set, the next navigation that reaches
     * shouldOverrideUrlLoading is routed to BioLoginActivity with the PASS_RESET extra.
     */
    private boolean isPasswordUpdatedViaModal = false;

    private NetworkConnectionUtils connection;

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int LOCATION_REQUEST = 2;

    /**
     * Callback and origin are held between the WebView's geolocation prompt and the permission
     * result, and are cleared at the start of each new prompt.
     */
    private GeolocationPermissions.Callback mGeolocationCallback;
    private String mGeolocationOrigin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_only);

        // Assigned only here, so onBackPressed's "resq" and login-modal checks always test the
        // first URL, not the page currently shown.
        url = getIntent().getStringExtra("pageToLoad");

        connection = new NetworkConnectionUtils(this);

        swipeRefreshLayout = findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.colorAccent));

        webView = findViewById(R.id.webView);

        webView.setWebViewClient(new ContentWebViewClient(this, this, connection, swipeRefreshLayout) {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Sends the request-based overload through the string overload so both WebView
                // callback versions share one routing path.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String navigationUrl) {
                // The page being left; the password checks below compare it against where the
                // navigation is heading.
                String currentUrl = view.getUrl();

                //Leaving a password reset or update page for home or the login modal means the password was changed in the modal.
                if((navigationUrl.contains("/home") || GlobalVariables.isLoginModalUrl(navigationUrl, true)) &&
                        (currentUrl.contains("reset-password") || currentUrl.contains("password-update"))){
                    isPasswordUpdatedViaModal = true;
                }

                // && binds tighter than ||, so this reads as (sign-in or login URL that is not the
                // strict login modal) OR a password change already detected. A detected change
                // therefore sends any navigation to login.
                if((navigationUrl.contains("sign-in") || navigationUrl.contains("login"))
                        && (!GlobalVariables.isLoginModalUrl(navigationUrl, true))
                        || (isPasswordUpdatedViaModal)){
                    Intent intent = new Intent(WebOnlyActivity.this, BioLoginActivity.class);
                    // Defaults to the sign-in page. A target like ".../login" that contains
                    // neither "sign-in" nor "my-account" and is not the non-strict login modal
                    // switches to "ui/login" instead.
                    String pageToLoad = GlobalVariables.getRootUri(WebOnlyActivity.this) + "sign-in";

                    if(!(navigationUrl.contains("sign-in") || navigationUrl.contains("my-account")) && !GlobalVariables.isLoginModalUrl(navigationUrl, false)){
                        pageToLoad = GlobalVariables.getRootUri(WebOnlyActivity.this) + "ui/login";
                    }

                    // Tells BioLoginActivity a reset happened and turns off automatic login, the
                    // same extras NewPasswordActivity sends after a reset.
                    if(isPasswordUpdatedViaModal){
                        intent.putExtra("PASS_RESET", true);
                        intent.putExtra("AutoLogin", false);
                    }

                    intent.putExtra("pageToLoad", pageToLoad);
                    startActivity(intent);
                    // Finishing removes this WebView screen, so back from the native screen does
                    // not return to it.
                    finish();
                }
                else if ((navigationUrl.contains("my-account") && !currentUrl.contains("password-update"))
                        || navigationUrl.contains("/home")) {
                    Intent intent = new Intent(WebOnlyActivity.this, MainActivity.class);
                    intent.putExtra("pageToLoad", navigationUrl);
                    startActivity(intent);
                    finish();
                } else {
                    // Any other URL is left to ContentWebViewClient's own handling.
                    return super.shouldOverrideUrlLoading(view, navigationUrl);
                }
                // Returning true cancels the WebView load, because another activity has taken over
                // the navigation.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // getOriginalUrl is where this navigation began. A load that started at
                // password-update and ended on my-account counts as a finished password change, so
                // the flag is set and the page is told to sign out.
                if(url.contains("my-account") &&
                        view.getOriginalUrl().contains("password-update")){
                    isPasswordUpdatedViaModal = true;
                    view.evaluateJavascript( "dispatchEvent(new CustomEvent('signOut'));", null);
                } else if(url.contains("customer-user-agreement")) {
                    // Hooks the agreement page's close button to the bridge registered under this
                    // exact name further down. If either name changes, the button stops closing
                    // the screen.
                    String javascriptFunction = "var userAgreementCloseButton = document.getElementById('userAgreement-close');"
                            + "if (userAgreementCloseButton) {"
                            + "    userAgreementCloseButton.onclick = function() {"
                            + "        WebOnlyActivityJavascriptInterface.onBackPressedJavascriptInterface();"
                            + "    };"
                            + "}";

                    view.evaluateJavascript(javascriptFunction,null);
                }
                super.onPageFinished(view, url);
            }
        });

        // JavaScript is needed both for the evaluateJavascript calls above and for the bridge
        // object.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // Appends an app marker and the build's version code to the WebView's default user agent.
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + "/AOApp Android " + BuildConfig.VERSION_CODE);
        webView.getSettings().setAllowFileAccess(true);
        // With multiple windows supported, links that open a new window reach onCreateWindow
        // instead of loading in place.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setDomStorageEnabled(true);

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onCloseWindow(WebView window)
            {
                super.onCloseWindow(window);
                // A page closing its own window is treated the same as pressing back.
                onBackPressed();
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
            {
                // requestFocusNodeHref fills the message's data with the focused link. Its "url"
                // entry is read below, and the URL stays empty if no data came back.
                Message hrefMessage = view.getHandler().obtainMessage();
                view.requestFocusNodeHref(hrefMessage);

                String url = "";
                if (hrefMessage.getData() != null) {
                    url = hrefMessage.getData().getString("url", "");
                }
                // Only these exact URLs, plus any agreement URL, are opened in an external app. In
                // every case the default onCreateWindow result is returned, which creates no new
                // WebView.
                if (url.equals("https://www.insurer.example/about/contact-us/billing")
                        || url.equals("https://www.insurer.example/privacy")
                        || url.equals("https://www.insurer.example/terms-of-use")
                        || url.equals("https://www.insurer.example/accessibility")
                        || url.equals("https://survey.alchemer.com/s3/6951258/Customer-portal-feedback")
                        || url.contains("customer-user-agreement")) {
                    navigateToUrl(url);
                }
                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Drops any callback left over from an earlier prompt before deciding on this one.
                mGeolocationOrigin = null;
                mGeolocationCallback = null;

                if (ContextCompat.checkSelfPermission(WebOnlyActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // When Android says a rationale is due, the dialog is shown first, and the
                    // callback is saved and permission requested only after OK is tapped.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(WebOnlyActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        new AlertDialog.Builder(WebOnlyActivity.this)
                                .setMessage("Allow location access for the Insurer app")
                                .setNeutralButton(android.R.string.ok, (dialog, id) -> {
                                    mGeolocationOrigin = origin;
                                    mGeolocationCallback = callback;
                                    ActivityCompat.requestPermissions(WebOnlyActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST);
                                })
                                .show();
                    } else {
                        mGeolocationOrigin = origin;
                        mGeolocationCallback = callback;
                        ActivityCompat.requestPermissions(WebOnlyActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST);
                    }
                } else {
                    // Permission is already held, so the origin is granted at once; the last
                    // argument asks the WebView not to remember the decision.
                    callback.invoke(origin, true, false);
                }
            }
        });

        webView.loadUrl(url);
        // The name given here must match the object name used by the script injected in
        // onPageFinished.
        webView.addJavascriptInterface(this, "WebOnlyActivityJavascriptInterface");

        // Pull-to-refresh is handled by SwipeRefreshListener, which is given the WebView.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshListener(webView));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] results) {
        switch (requestCode) {
            case LOCATION_REQUEST:
                // Empty results, as when the request is interrupted, fall to the denial branch, so
                // the page still gets an answer.
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    if (mGeolocationCallback != null) {
                        mGeolocationCallback.invoke(mGeolocationOrigin, true, false);
                    }
                } else {
                    Toast.makeText(this, "Location permission denied", Toast.LENGTH_LONG).show();
                    if (mGeolocationCallback != null) {
                        mGeolocationCallback.invoke(mGeolocationOrigin, false, false);
                    }
                }
            default:
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, results);
    }

    @Override
    public void onBackPressed() {
        // Any session that began on a "resq" URL goes back to WhichVehicleActivity, whatever the
        // WebView history holds.
        if (url.contains("resq")) {
            Intent intent = new Intent(this, WhichVehicleActivity.class);
            startActivity(intent);
            finish();
        } else {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                // When this is the last activity in the task, back opens BioLoginActivity instead
                // of closing the app. Session data is cleared only if the starting URL was the
                // login modal.
                if(isTaskRoot()){
                    Intent intent = new Intent(this, BioLoginActivity.class);
                    if(GlobalVariables.isLoginModalUrl(url, false)){
                        intent.putExtra("clearSessionData", true);
                    }
                    startActivity(intent);
                    finish();
                }
                else{
                    super.onBackPressed();
                }
            }
        }
    }
    public void navigateToUrl(String url) {
        // Hands the URL to whichever installed app handles ACTION_VIEW for it, usually a browser.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Called from page JavaScript when the agreement close button is clicked.
     */
    @JavascriptInterface
    public void onBackPressedJavascriptInterface() {
        // Run the back navigation on the UI thread
        webView.post(this::onBackPressed);
    }

}
