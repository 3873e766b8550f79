package alneria.autoownersmobile.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import alneria.autoownersmobile.App;
import alneria.autoownersmobile.activity.forgotPassword.ResetPasswordActivity;
import alneria.autoownersmobile.activity.forgotPassword.SecurityQuestionActivity;
import alneria.autoownersmobile.activity.offlinedocuments.OfflineDocumentsActivity;
import alneria.autoownersmobile.client.C2LogClient;
import alneria.autoownersmobile.client.ContentWebViewClient;
import alneria.autoownersmobile.global.GlobalVariables;
import alneria.autoownersmobile.global.GlobalWebView;
import alneria.autoownersmobile.util.AppVersionUtility;
import alneria.autoownersmobile.util.EncryptedPreferencesUtility;
import alneria.autoownersmobile.util.NetworkConnectionUtils;
import alneria.autoownersmobile.util.NotificationUtility;
import alneria.autoownersmobile.util.UserAgreementUtils;

import com.alneria.autoownersmobile.BuildConfig;
import com.alneria.autoownersmobile.R;
import com.appdynamics.eumagent.runtime.AgentConfiguration;
import com.appdynamics.eumagent.runtime.Instrumentation;
import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.concurrent.Executor;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen built around the shared WebView. It routes deep links and post-login URLs to other
 * activities, shows banner messages read from the page, and signs in by filling the page's own
 * form through JavaScript, using credentials kept in encrypted preferences.
 */
public class BioLoginActivity extends AppCompatActivity {

    private EditText emailField;
    private EditText passField;
    private CheckBox emailCheck;
    private WebView webView;

    private ProgressBar loadingIndicator;
    private ConstraintLayout resetPasswordLink;
    private TextView errorMessageText;
    private ConstraintLayout errorMessageLayout;
    private ConstraintLayout successMessageLayout;
    private TextView successMessageText;
    private TextView infoMessageText;
    private TextView infoMessageLinkText;
    private ConstraintLayout infoMessageLayout;
    private TextView warningMessageText;
    private TextView warningMessageLinkText;
    private ConstraintLayout warningMessageLayout;
    private String loginPageUrl;
    private AppVersionUtility appVersionUtility;

    String currentEmailFieldText;
    private C2LogClient c2LogClient;

    private static final String ADMIN_INFO = "INFORMATION";
    private static final String ADMIN_WARNING = "WARNING";

    private static final String CONNECTION_ERROR_DIALOG_MESSAGE = "Our system is having issues or your device is not connected to the internet.";


    private SharedPreferences sharedPreferences = null;
    private SwipeRefreshLayout swipeRefreshLayout;
    //To check if the webView has been altered/loaded yet
    private boolean pageLoadedBefore = false;
    /**
     * Once true, onPageFinished stops reading page messages and shouldDisplayErrorDialog returns
     * false, so the connection error dialog appears at most once for this activity instance.
     */
    private boolean receivedError = false;
    //to check for a successful login
    private boolean loginSuccessful = false;
    /**
     * True while the loaded page's URL contains "sign-in". It selects the message script, the
     * login script, the enroll and agreement paths, and the password reset text. onPageStarted
     * updates it, and URLs that match neither pattern keep the previous value.
     */
    private boolean isRenewToggle = false;
    private NetworkConnectionUtils connection;
    private static final String INFO_MESSAGE_TYPE = "info";
    private static final String ERROR_MESSAGE_TYPE = "error";
    private static final String SUCCESS_MESSAGE_TYPE = "success";


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Get App Dynamics Agent Connected to Correct Environment
        if (GlobalVariables.getRootUri(getApplicationContext()).equals("https://customercenter.example/cp/")) {
            Instrumentation.start(AgentConfiguration.builder()
                    .withAppKey("YOUR_APPDYNAMICS_PROD_APP_KEY").withContext(getApplicationContext()).build());
        } else {
            Instrumentation.start(AgentConfiguration.builder()
                    .withAppKey("YOUR_APPDYNAMICS_NONPROD_APP_KEY").withContext(getApplicationContext()).build());
        }

        // Get an instance of FirebaseCrashlytics
        FirebaseCrashlytics.getInstance().log("App has been opened");

        // Obtain the FirebaseAnalytics instance.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Bundle bundle = new Bundle();
        bundle.putString("Startup", "Success");
        firebaseAnalytics.logEvent("Startup", bundle);

        //Loads the bio_login.xml file into the view
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bio_login);
        sharedPreferences = new EncryptedPreferencesUtility(BioLoginActivity.this).getEncryptedPreferences();


        //checks to see if activity has launched before to turn on
        //and off things like the destroyWebView method
        App globalApp = ((App) getApplication());
        // True only the first time this activity is created in the process, because the App flag
        // is set right here. It drives the cookie and cache wipe below.
        boolean pageLoadFirst = false;
        if (!globalApp.hasBioLoginActivityLaunched()) {
            globalApp.setBioLoginActivityLaunched();
            pageLoadFirst = true;
        }

        //check to see if extras were passed
        Bundle passedExtras = getIntent().getExtras();

        // With no extras or no "pageToLoad", this is empty and the root URI plus "ui/login" is
        // used instead.
        String pageToLoad = (passedExtras == null) ? "" : passedExtras.getString("pageToLoad", "");

        // strips params off of incoming urls to fix handling redirects
        if (pageToLoad.contains("?")) {
            // Only the query string is dropped. For example ".../sign-in?activationSuccess=true"
            // becomes ".../sign-in", and the path is kept.
            pageToLoad = pageToLoad.substring(0, pageToLoad.indexOf("?"));
        }

        loginPageUrl = StringUtils.isNotBlank(pageToLoad)
                ? pageToLoad
                : GlobalVariables.getRootUri(BioLoginActivity.this) + "ui/login";

        // This is the initial value only; onPageStarted overwrites it as pages load.
        isRenewToggle = loginPageUrl.contains("sign-in");

        // Make environment logo visible if current uri is not production
        if (loginPageUrl.startsWith("https://customercenter-test.example/cp/")
                || loginPageUrl.startsWith("https://customercenter-user.example/cp/")) {
            displayNonProdLogo();
        }

        c2LogClient = new C2LogClient(this);

        // This layout is created here rather than found in bio_login, and it is only handed to
        // ContentWebViewClient.
        swipeRefreshLayout = new SwipeRefreshLayout(BioLoginActivity.this);

        connection = new NetworkConnectionUtils(BioLoginActivity.this);

        //Loads the webView into this sections WebView
        WebView splashWebView = findViewById(R.id.webViewBio);
        // The WebView comes from the GlobalWebView singleton. Every path that leaves this activity
        // calls removeWebView before starting the next one.
        webView = GlobalWebView.getInstance().getWebView(BioLoginActivity.this, splashWebView);

        //On the first launch, or when asked to, the session data of the previous pages is cleared
        if(pageLoadFirst || (passedExtras != null && passedExtras.getBoolean("clearSessionData", false))){
            // Clear all cookies
            CookieManager.getInstance().removeAllCookies(null);

            // Clear the WebView cache
            webView.clearCache(true); // Clears cache but still allows it to be built
        }

        //Sets the loading symbol to visible when the page loads
        loadingIndicator = findViewById(R.id.loadingIndicator);
        // While this indicator is visible, authButtonClicked and startBiometricLogin ignore taps.
        // It is hidden only in onPageFinished.
        loadingIndicator.setVisibility(View.VISIBLE);

        //Assignment for all of the static text
        resetPasswordLink = findViewById(R.id.passResetLinkLine);
        errorMessageText = findViewById(R.id.errorText);
        errorMessageLayout = findViewById(R.id.errorLine);
        successMessageLayout = findViewById(R.id.successLine);
        successMessageText = findViewById(R.id.successText);
        infoMessageText = findViewById(R.id.infoText);
        infoMessageLinkText = findViewById(R.id.infoLinkText);
        infoMessageLayout = findViewById(R.id.infoLine);
        warningMessageText = findViewById(R.id.warningText);
        warningMessageLinkText = findViewById(R.id.warningLinkText);
        warningMessageLayout = findViewById(R.id.warningLine);

        //Checks the app version
        appVersionUtility = new AppVersionUtility();
        // Each path that leaves this screen by button or deep link calls cancelRequest first.
        appVersionUtility.getVersion(this);

        //Assigns notifications to the variable notificationUtility
        NotificationUtility notificationUtility = new NotificationUtility();

        //Gets the uri from the intent so the uri of the page we are on can be found and put into the intent
        Intent fullIntent = getIntent();
        Uri data = fullIntent.getData();

        String uri = "";

        //reads the uri the app was opened with
        if (data != null) {
            uri = data.toString();

            //if the email asks to update password it loads the security question activity
            if (uri.contains("update-password")) {
                appVersionUtility.cancelRequest();

                //Creates a new intent and dictates it to go to the security question activity if the link was for updating password
                Intent intent = new Intent(this, SecurityQuestionActivity.class);
                //Set flags makes sure two copies of the app can't be open at once.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("pageToLoad", data.toString());

                //Removes the current webView from the global variable and opens a new WebView to load a new page
                GlobalWebView.getInstance().removeWebView();
                startActivity(intent);
                return;
            }
            //if the email asks to agree to the user agreement it loads the webonly activity
            else if(uri.contains("customer-user-agreement")){
                appVersionUtility.cancelRequest();
                Intent intent = new Intent(BioLoginActivity.this, WebOnlyActivity.class);
                intent.putExtra("pageToLoad", data.toString());

                GlobalWebView.getInstance().removeWebView();
                startActivity(intent);
                finish();
                return;
            }
        }


        //Sets the context to the context of the whole application
        final Context context = getApplicationContext();

        //Assigns the email, password and biomatric checkbox boxes to variables
        emailField = findViewById(R.id.emailField);
        passField = findViewById(R.id.passField);
        emailCheck = findViewById(R.id.emailCheck);


        // Each flag from the launching intent shows its own banner. Both success flags share one
        // text view, so PASS_RESET wins if both are set.
        if(getIntent().getBooleanExtra("RESET_PASS_EMAIL_SENT", false)) {
            successMessageText.setText(R.string.password_reset_email_sent_message);
            successMessageLayout.setVisibility(View.VISIBLE);
        }

        if(getIntent().getBooleanExtra("PASS_RESET", false)) {
            if (isRenewToggle) {
                successMessageText.setText(R.string.password_reset_message);
            } else {
                successMessageText.setText(R.string.old_password_reset_message);
            }
            successMessageLayout.setVisibility(View.VISIBLE);
        }

        if(getIntent().getBooleanExtra("INVALID_EMAIL_LINK", false)) {
            errorMessageText.setText(R.string.invalid_email_link_message);
            errorMessageLayout.setVisibility(View.VISIBLE);
        }

        if(getIntent().getBooleanExtra("ERROR_500_PAGE", false)) {
            errorMessageText.setText(R.string.error_500_page_message);
            errorMessageLayout.setVisibility(View.VISIBLE);
        }

        // Autologin can be turned off by the launching intent
        boolean autoLogin = getIntent().getBooleanExtra("AutoLogin", true);

        //Sets pages to load in the webview instead of a standard browser
        webView.setWebViewClient(new ContentWebViewClient(this, BioLoginActivity.this, connection, swipeRefreshLayout) {
            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The request-based overload delegates to the string overload, so both callback
                // versions share one set of routing rules.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            /**
             * This function inspects the urls the app attempts to load and determines what native
             * activities need to be launched.
             * @param view        The WebView that is initiating the callback.
             * @param url         The url to be loaded.
             * @return            true if the host application wants to leave the current WebView and handle the url itself, otherwise return false.
             */
            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent intent = null;

                // Handles urls that contain '/ui' prefix
                // urls/modals that originate from the react applications homepage, including web enroll and search app search results
                if (GlobalVariables.isLoginModalUrl(url, false)) {
                    intent = new Intent(BioLoginActivity.this, WebOnlyActivity.class);
                    intent.putExtra("pageToLoad", url);
                } else if (url.contains("login/user-agreement")) {
                    // Checks if the new url has the user agreement page path. If it does load the UA message
                    createUserAgreementDialog();
                } else if (!url.contains("sign-in") && !url.contains("login")) {
                    // If the login was successful display the loading circle
                    loadingIndicator.setVisibility(View.VISIBLE);

                    loginSuccessful = true;
                    // If the login was successful and the retry button was used we send and analytic
                    if (GlobalVariables.RETRY_BUTTON_PRESSED) {
                        // The retry flag is set by the connection error dialog's "Try Again"
                        // button. It is cleared after one event, so each retry is counted once.
                        firebaseAnalytics.logEvent("login_after_retry", new Bundle());
                        GlobalVariables.RETRY_BUTTON_PRESSED = false;
                    }

                    // by default, sign in redirects here or to root
                    if (url.contains("my-account")
                            // home page is the default rout in the classic app and old version of customer portal
                            || url.contains("home")) {
                        intent = new Intent(BioLoginActivity.this, MainActivity.class);
                    } else {
                        intent = new Intent(BioLoginActivity.this, WebOnlyActivity.class);
                        intent.putExtra("pageToLoad", url);
                    }
                }

                // When intent is null, for example on the user agreement branch, the URL is left
                // to ContentWebViewClient's default handling.
                if (intent != null) {
                    // Destorys the WebView so the ContentWebView can be assigned to the global variable after being started in the main activity
                    GlobalWebView.getInstance().removeWebView();

                    // Switch to the intent
                    startActivity(intent);
                    finish();
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                loadingIndicator.setVisibility(View.VISIBLE);
                // Only URLs with "sign-in" or "ui/login" change the page flavor.
                if(url.contains("sign-in")) {
                    isRenewToggle = true;
                } else if(url.contains("ui/login")) {
                    isRenewToggle = false;
                }
            }

            public void onPageFinished(WebView view, final String url) {
                InstrumentationCallbacks.onPageFinishedCalled(this, view, url);
                super.onPageFinished(view, url);

                // No page messages are read after a load error or after a login has been detected.
                if (!receivedError && !loginSuccessful) {

                    // Messages are read 500 ms after onPageFinished, on a Handler of the thread
                    // that created it, rather than immediately.
                    new Handler().postDelayed(() -> {
                        // this is to display success messages when email validation is successful
                        if(url.contains("/validate-email") || url.contains("sign-in?activationSuccess")) {
                            // Success banners are read only on the email validation page or on
                            // sign-in with activationSuccess. The info banner is read only on the
                            // validation page.
                            webView.evaluateJavascript(getMessageJS(SUCCESS_MESSAGE_TYPE), messageJson -> {
                                handlePageMessages(messageJson, SUCCESS_MESSAGE_TYPE);
                            });

                            //Only display account activated message on validatie-email page
                            if(url.contains("/validate-email")) {
                                webView.evaluateJavascript(getMessageJS(INFO_MESSAGE_TYPE), messageJson -> {
                                    handlePageMessages(messageJson, INFO_MESSAGE_TYPE);
                                });
                            }
                        }

                        //display error message/messages
                        webView.evaluateJavascript(getMessageJS(ERROR_MESSAGE_TYPE), messageJson -> {
                            handlePageMessages(messageJson, ERROR_MESSAGE_TYPE);
                        });
                    }, 500);

                    // Only done on the first page load
                    if(!pageLoadedBefore) {

                        // Only on the first finished page of this activity: admin notifications,
                        // the saved email, and the automatic biometric login.
                        notificationUtility.getNotifications(getApplicationContext(), notificationResponse -> {
                            try {
                                JSONObject notifications = new JSONObject(notificationResponse);
                                displayAdminMessage(notifications, ADMIN_INFO, infoMessageText, infoMessageLinkText, infoMessageLayout);
                                displayAdminMessage(notifications, ADMIN_WARNING, warningMessageText, warningMessageLinkText, warningMessageLayout);
                            } catch (JSONException e){
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        });

                        //checks the biomatric check box to see if it should be on or off based on the value in the shared preferences object
                        if (sharedPreferences != null) {
                            // "AO_USE_BIO" drives the checkbox, and the saved email is filled in
                            // only when it is checked.
                            emailCheck.setChecked(sharedPreferences.getBoolean("AO_USE_BIO", false));
                            //If the email is saved and the box is checked then it is set to what is already in the email sharePreference object which is why the text is saved
                            if (emailCheck.isChecked()) {
                                currentEmailFieldText = sharedPreferences.getString("AO_EMAIL", null);
                                emailField.setText(currentEmailFieldText);
                            }
                            //If credentials are stored and biometrics are turned on the biometric login starts
                            if (sharedPreferences.getString("AO_EMAIL", null) != null
                                    && sharedPreferences.getString("AO_PASS", null) != null && sharedPreferences.getBoolean("USE_BIOMETRICS", false)
                                    && connection.isConnectionValid() && data == null && autoLogin) {//logs you in automatically if biometrics was clicked and there is stored account information and the connection is valid
                                startBioAuth();
                            }
                        }

                        pageLoadedBefore = true;

                    }
                    // This is reached only when neither an error nor a login was seen. In those
                    // other cases the indicator stays visible.
                    loadingIndicator.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedError(final WebView view, WebResourceRequest request, final WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Without a connection the offline documents page is shown instead

                if (!connection.isConnectionValid()) {
                    navigateToOfflineDocs();
                } else if (request != null && error != null && !error.getDescription().toString().contains("ERR_CACHE_MISS")) {

                    String requestUri;
                    if (request.getUrl() != null) {
                        // The fallback texts do not contain the root URI, so
                        // shouldDisplayErrorDialog rejects them and no dialog is shown.
                        requestUri = StringUtils.defaultIfEmpty(request.getUrl().toString(), "Empty URL");
                    } else {
                        requestUri = "Empty URI";
                    }

                    Bundle bundle = new Bundle();
                    // Firebase analytics
                    bundle.putString("error",
                            StringUtils.isEmpty(error.getDescription()) ? "Empty" : error.getDescription().toString());
                    bundle.putString("request_url", requestUri);
                    bundle.putInt("error_code", error.getErrorCode());
                    bundle.putString("not_vpn_cap", connection.hasNotVpnCapability());
                    bundle.putString("internet_cap", connection.hasInternetCapability());
                    bundle.putString("validated_cap", connection.hasValidatedCapability());

                    FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("Connection_Error", bundle);

                    c2LogClient.logConnectionError(request, error, GlobalVariables.getRootUri(context) + "mobile-api/checkpoint", connection);

                    // Filter out non cp pages and website elements
                    if (shouldDisplayErrorDialog(requestUri, context)) {

                        // Only displays the dialog once when the page fails to load
                        receivedError = true;

                        createConnectionErrorDialog("Something went wrong");

                        Bundle dialogBundle = new Bundle();
                        dialogBundle.putString("Connection_Error_Dialog", "Connection error dialog was displayed");
                        firebaseAnalytics.logEvent("Connection_Error_Dialog", dialogBundle);
                    }
                }

                // These Crashlytics entries are written for every error callback, including
                // offline and cache miss errors.
                FirebaseCrashlytics.getInstance().setCustomKey("Status", "Page load failed");
                FirebaseCrashlytics.getInstance().log("User encountered an error loading the login page");
            }
        });

        // Checks if there is connection before trying to load. If there is load the loginPage, otherwise go to the offline docs page
        if (connection.isConnectionValid()) {
            // Set right url to load
            // If the opened uri is an email validation link it is loaded. If not the login page is loaded
            String urlToLoad = uri.contains("/validate-email") && isRootUriHost(uri) ? uri : loginPageUrl;

            InstrumentationCallbacks.loadUrlCalled(webView);
            webView.loadUrl(urlToLoad);
        } else {
            navigateToOfflineDocs();
        }
    }

    /**
     * Renew and React pages return a JSON array of element texts, and only the first element is
     * used. For example '["Invalid password"]' gives "Invalid password", and '[]' gives null.
     * Classic pages return one JSON-encoded string, which keeps its quotes until the remove below.
     */
    private void handlePageMessages(String messageResult, String messageType) {
        if (isRenewToggle || isOnReactPage()) {
            try {
                JSONArray messageJson = new JSONArray(messageResult);
                if(messageJson.length()> 0) {
                    messageResult = (String) messageJson.get(0);
                } else {
                    messageResult = null;
                }

            } catch (JSONException e) {
                // On a parse failure, the raw result is kept and still goes through the quote
                // removal and checks below.
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        // Every double quote is removed, including any inside the message text. A null input stays
        // null.
        messageResult = StringUtils.remove(messageResult, "\"");

        // A script result of null arrives as the text "null" and is ignored like a blank result.
        if (StringUtils.isNotBlank(messageResult) && !messageResult.equalsIgnoreCase("null")) {

            // There is no default case, so an unknown type shows nothing.
            switch(messageType) {
                case ERROR_MESSAGE_TYPE:
                    showErrorMessage(messageResult, null);
                    break;
                case SUCCESS_MESSAGE_TYPE:
                    successMessageText.setText(messageResult);
                    successMessageLayout.setVisibility(View.VISIBLE);
                    break;
                case INFO_MESSAGE_TYPE:
                    infoMessageText.setText(messageResult);
                    infoMessageLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * This method filters out all pages that do not point to the customer portal, as well as
     * static resources and api calls other than the main bundle and the user agreement modal.
     *
     * @param requestUri The request URI.
     * @param context The context used to read the root uri.
     * @return A boolean indicating whether the error dialog should be displayed.
     */
    private boolean shouldDisplayErrorDialog(String requestUri, Context context) {
        // True only for URLs under the root URI. Static resources are excluded, except the
        // customer-center-ui bundle, and API calls are excluded, except user-agreement-dialog.
        // Once receivedError is set, it is always false. Example: root + "static/img/a.png" gives
        // false.
        return requestUri.contains(GlobalVariables.getRootUri(context)) && !(requestUri.contains("/cp/static/")
                && !requestUri.contains("/cp/static/ui/customer-center-ui")) && !(requestUri.contains("/cp/api/")
                && !requestUri.contains("/cp/api/user-agreement-dialog")) && !receivedError;
    }

    @Override
    //When the app is already open and on a page and a link is opened it will reuse the activity and the app already running
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri data = intent.getData();
        if (data != null) {
            String uri = data.toString();

            if (uri.contains("/validate-email")) {
                if (isRootUriHost(uri)) {
                    InstrumentationCallbacks.loadUrlCalled(webView);
                    webView.loadUrl(uri);
                }
            } else if(uri.contains("user-agreement")){
                //Creates a new intent and dictates it to go to the web only activity if the link was for the user agreement

                Intent webOnlyIntent = new Intent(BioLoginActivity.this, WebOnlyActivity.class);
                webOnlyIntent.putExtra("pageToLoad", data.toString());

                //Removes the current webView from the global variable and opens a new WebView to load a new page
                GlobalWebView.getInstance().removeWebView();
                startActivity(webOnlyIntent);
                finish();
            } else if (uri.contains("update-password")) {
                //Creates a new intent and dictates it to go to the security question activity if the link was for updating password

                Intent securityQuestionsIntent = new Intent(BioLoginActivity.this, SecurityQuestionActivity.class);
                securityQuestionsIntent.putExtra("pageToLoad", data.toString());

                //Removes the current webView from the global variable and opens a new WebView to load a new page
                GlobalWebView.getInstance().removeWebView();
                startActivity(securityQuestionsIntent);
                finish();
            }
        }
    }

    // this is for when they press the login button. It reads what is in the fields and puts them into the shared preferences. If its save biometrics then it saves that
    public void authButtonClicked(View v) {
        //ignores the tap while loading
        if (loadingIndicator.getVisibility() != View.VISIBLE) {
            // Get Shared Preferences if we don't have them yet - in case the user taps the auth button without going through
            // the authentication process first
            if (sharedPreferences == null) {
                sharedPreferences = new EncryptedPreferencesUtility(BioLoginActivity.this).getEncryptedPreferences();
            }

            boolean userFieldEmpty = false;
            boolean passFieldEmpty = false;

            //Checks to see if the username and password fields were empty
            if (emptyCheck(this.emailField)) {
                userFieldEmpty = true;
            }
            if (emptyCheck(this.passField)) {
                passFieldEmpty = true;
            }


            //if they were empty the red outline is given and an error displays if the correct message is not being displayed
            if (userFieldEmpty || passFieldEmpty) {
                // An existing lockout message is kept instead of being replaced by "all fields
                // required".
                if (!isLockoutErrorDisplaying()) {
                    showErrorMessage(null, R.string.all_fields_required);
                }
                Bundle bundle = new Bundle();
                bundle.putString("null", "user or pass field");
                FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("Null_login", bundle);
            }
            //If the username and password fields were not empty then their content is added to the shared preferences and then is send to be filled out and logged into
             else {

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("AO_EMAIL", emailField.getText().toString());
                editor.putString("AO_PASS", passField.getText().toString());
                editor.putBoolean("AO_USE_BIO", emailCheck.isChecked());
                editor.putBoolean("RENEW_TOGGLE", isRenewToggle);
                // This stores the password even when the biometric box is unchecked. Only the
                // checkbox value decides whether the email is restored later.
                editor.commit();
                    javascriptLogin();
            }
        }
    }

    /**
     * @param field The EditText field being validated not to be empty
     * @return true if field is empty
     */
    private boolean emptyCheck(EditText field) {
        // A null field or null text counts as not empty. Whitespace-only text counts as empty.
        return field != null && field.getText() != null && StringUtils.isBlank(field.getText().toString());
    }

    // This method is called from the enroll button page
    // Creates intent that will move us to the screen where the user can enroll in a new policy
    public void enrollButtonClicked(View v) {
        appVersionUtility.cancelRequest();
        //Starting weborlyactivity
        Intent intent = new Intent(this, WebOnlyActivity.class);


        // Creates the uri to the page that we need to go to for enrolling in a new policy
        String url = GlobalVariables.getRootUri(this) + (isRenewToggle ? "sign-up" : "ui/enroll-policies");

        // Puts the uri into the intent
        intent.putExtra("pageToLoad", url);

        // Removes the current webView from the global variable and opens a new WebView to load a new page
        GlobalWebView.getInstance().removeWebView();
        startActivity(intent);
        finish();


    }

    // This is the reset password button intent that goes to the activity that will handle forgotten password requests.
    public void forgotPassButtonClicked(View v) {
        //Cancels the pending app version request
        appVersionUtility.cancelRequest();

        Intent intent = new Intent(this, ResetPasswordActivity.class);

        //Removes the current webView from the global variable and opens a new WebView to load a new page
        GlobalWebView.getInstance().removeWebView();
        startActivity(intent);
        finish();

    }

    // This is for the actual button to log into the account with the use of biometric
    public void startBiometricLogin(View v) {
        //makes sure not already logging in
        if (loadingIndicator.getVisibility() != View.VISIBLE) {
            // Get Shared Preferences if we don't have them yet - in case the user taps the biometric auth button without going through
            // the authentication process first
            if (sharedPreferences == null) {
                sharedPreferences = new EncryptedPreferencesUtility(BioLoginActivity.this).getEncryptedPreferences();
            }

            //gets the password and email from the share preferences if they were filled out
            String storedPassword = sharedPreferences.getString("AO_PASS", null);
            String storedEmail = sharedPreferences.getString("AO_EMAIL", null);
            //checks to see if fields were empty
            if (storedPassword != null && storedEmail != null) {
                startBioAuth();

            } else {
                //give error message to notfiy the user
                Toast.makeText(this, "Please login with your username and password once to enable biometric login", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // details the biometric settings
    private void startBioAuth() {
        // Only BIOMETRIC_STRONG authenticators are accepted. Every other status, including unknown
        // ones, ends in the dialog below, and only when the AutoLogin extra is true.
        BiometricManager biometricManager = BiometricManager.from(this);
        boolean autoLogin = getIntent().getBooleanExtra("AutoLogin", true);
        switch (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)) {
            case BiometricManager.BIOMETRIC_SUCCESS:
            Executor executor = ContextCompat.getMainExecutor(this);
            BiometricPrompt biometricPrompt = new BiometricPrompt(BioLoginActivity.this,
                    executor, new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode,
                                                  @NonNull CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                    Toast.makeText(getApplicationContext(),
                            "Authentication error: " + errString, Toast.LENGTH_SHORT)
                            .show();
                }

                //this starts the login
                @Override
                public void onAuthenticationSucceeded(
                        @NonNull BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    Toast.makeText(getApplicationContext(),
                            "Authentication succeeded!", Toast.LENGTH_SHORT).show();
                    // Signs in with the stored credentials, not with the field contents.
                    javascriptLogin();
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                    Toast.makeText(getApplicationContext(), "Authentication failed", Toast.LENGTH_SHORT)
                            .show();

                }
            });

            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle("Acme Insurance Biometric Login")
                    .setSubtitle("Log in using your biometrics")
                    .setNegativeButtonText("Use username and password")
                    .build();

            //starts the activity to log the user in
            biometricPrompt.authenticate(promptInfo);
            break;
            case BiometricManager.BIOMETRIC_STATUS_UNKNOWN:
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
            case BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED:
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
            default:
                if(autoLogin) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
                    builder.setMessage(R.string.biometric_notfound);
                    AlertDialog alert = builder.create();
                    if(!isFinishing()) {
                        alert.show();
                    }
                }
        }
    }

    //Re-enables the login fields after the user agreement and logs the user in again
    public void loginAfterUserAgreement() {
        // The fields were disabled by the page during the user agreement step. They are re-enabled
        // first, and the login runs only in the script callback.
        if(isOnReactPage()) {
            webView.evaluateJavascript(
                    "document.getElementById('username').disabled = false;" +
                            "document.getElementById('password').disabled = false;",
                    c -> {
                        //makes the webpage logs the user in again
                        javascriptLogin();
                    });
        } else {
            if (webView.getUrl() != null) {
                webView.evaluateJavascript(
                        "$('#username').removeAttr('disabled');" +
                                "$('[name=\"j_password\"]').removeAttr('disabled');",
                        c -> {
                            //makes the webpage logs the user in again
                            javascriptLogin();
                        });
            }
        }
    }

    // This is what logs the user in by filling out the text fields and clicking the login button within the webpage view
    private void javascriptLogin() {
        // Banners and red borders are reset even when the host check below stops the login.
        resetLoginFields();

        // Credentials are only filled into pages served from the customer portal host
        String currentUrl = webView.getUrl();
        // Credentials are injected only when the current page's scheme and host match the root
        // URI.
        if (currentUrl == null || !isRootUriHost(currentUrl)) {
            return;
        }

        //gets the shared preferences
        String email = sharedPreferences.getString("AO_EMAIL", null);
        String password = sharedPreferences.getString("AO_PASS", null);

        // The credentials are written as quoted and escaped JavaScript string literals
        if(webView.getUrl() != null && webView.getUrl().contains("sign-in")) {
            String script =
                    "dispatchEvent(" +
                            "    new CustomEvent(" +
                            "        'signIn'," +
                            "        {" +
                            "            bubbles: true," +
                            "            detail: {" +
                            "                username: " + JSONObject.quote(email) + "," +
                            "                password: " + JSONObject.quote(password) +
                            "            }" +
                            "        }" +
                            "    )" +
                            ");";

            webView.evaluateJavascript(script, null);
            // This if statement is a nested if. It needs to check if the react sign in page is loaded and can not store all the required objects to be just one if statement
        } else if (isOnReactPage()) {
            String script = "document.getElementById('username').value = " + JSONObject.quote(email) + ";"
                            + " document.getElementById('password').value = " + JSONObject.quote(password) + ";"
                            + " document.getElementById('logIn').click();";

            webView.evaluateJavascript(script, null);

        } else {
            //checks that a page is loaded
            if(webView.getUrl() != null) {
                // This if statement is a nested if. It needs to check if the non react sign in page is loaded and can not store all the required objects to be just one if statement
                //filles out the username and password field and submits the form
                String script = "$('#username').val(" + JSONObject.quote(email) + "); "
                        + "$('[name=\"j_password\"]').val(" + JSONObject.quote(password) + "); "
                        + "$('#enrolledForm').submit();";

                webView.evaluateJavascript(script, null);
            }
        }
    }

    // This is to reset all of the messages and errors that are on the login page
    private void resetLoginFields() {
        // Resets the error message red frames to the default
        emailField.setBackgroundResource(R.drawable.edit_text_dark_border);
        passField.setBackgroundResource(R.drawable.edit_text_dark_border);

        // Hides the error message that displays on submit
        errorMessageLayout.setVisibility(View.GONE);
        resetPasswordLink.setVisibility(View.GONE);

        successMessageLayout.setVisibility(View.GONE);
        infoMessageLayout.setVisibility(View.GONE);
    }


    private void clearPassField() {
        passField.setText("");
    }

    //clears password information
    private void clearStoredPassword() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("AO_PASS", null);
        editor.commit();
    }

    // This displays the user agreement dialog
    private void createUserAgreementDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        builder.setMessage(R.string.alert);
        builder.setTitle(R.string.userAgreement);
        //Displays the I Agree button
        builder.setPositiveButton("I Agree", (dialogInterface, which) -> {
            //this sends us to the method that accepts the agreement so we can log in
            acceptAgreement();
        });

        //Displays the view agreement button so the user can see the user agreement
        builder.setNeutralButton("View User Agreement", (dialogInterface, which) -> {
            //Reloads the login page to get rid of the user agreement errors the user is presented with due to the user not accepting the UA
            loadLoginPage();

            //sends us to the method that oepns the user agreement so the user can read it
            navigateToAgreement();
        });

        //shows allerts on the screen
        AlertDialog alert = builder.create();
        if(!isFinishing()) {
            alert.show();
        }
    }

    // This displays the connection error dialog
    private void createConnectionErrorDialog(String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        builder.setTitle(title);
        builder.setMessage(CONNECTION_ERROR_DIALOG_MESSAGE);

        // "Try Again" recreates this activity in a new task with CLEAR_TASK, and the flag is
        // counted on the next successful login. The dialog cannot be cancelled, so this button is
        // the only way out of it.
        builder.setPositiveButton("Try Again", (dialogInterface, which) -> {
            GlobalVariables.RETRY_BUTTON_PRESSED = true;
            Intent intent = new Intent(BioLoginActivity.this, BioLoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            //Removes the current webView from the global variable and opens a new WebView to load a new page
            GlobalWebView.getInstance().removeWebView();
            startActivity(intent);
        });

        //shows allerts on the screen
        AlertDialog alert = builder.create();
        alert.setCancelable(false);
        if(!isFinishing()) {
            alert.show();
        }
    }

    //This is the method that accepts the users agreement using the UserAgreementUtills class
    private void acceptAgreement() {
        // Accept the Agreement
        UserAgreementUtils utils = new UserAgreementUtils();
        utils.acceptAgreement(BioLoginActivity.this);
    }

    //This is when the view agreeement button is pressed and the method gos into effect and opens a browser for the user agreement
    private void navigateToAgreement() {
        // Opens the user agreement in a browser
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(GlobalVariables.getRootUri(this) + (isRenewToggle ? "customer-user-agreement" : "ui/user-agreement"))));
    }

    // This displays as user agreement error which should not happen but in case it does we wont just stare at a blank screen.
    public void createErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);

        // Sets the error message and title
        builder.setMessage(R.string.uaErrorMessage);
        builder.setTitle(R.string.userAgreementError);

        //Displays message with no buttons
        AlertDialog alert = builder.create();
        if(!isFinishing()) {
            alert.show();
        }
    }

    //using the variable to get the route Url of the page then having it attached to the string address.  This makes sets the addresss to the rest of the URL
    // we create the address variable and then we pass the info into the webView to load the webpage
    public void loadLoginPage() {
        // Always loads the classic "ui/login" path, whatever isRenewToggle holds.
        String address = GlobalVariables.getRootUri(this) + "ui/login";

        // Load the webpage
        InstrumentationCallbacks.loadUrlCalled(webView);
        webView.loadUrl(address);
    }


    // This is for when the app is out of date and the user is forced to update to the current version
    public void updateRequired() {
        FirebaseCrashlytics.getInstance().setCustomKey("Status", "Update Required");
        //Create the custom alert builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);


        // Set the alert dialog message
        builder.setMessage(R.string.updateMessage);

        // Set the alert dialog title
        builder.setTitle("An Update Is Required");

        //Set the positive button to okay.  this allows you to update the app to the next version
        builder.setPositiveButton("Ok", null);

        //Create the alert dialog
        AlertDialog dialog = builder.create();

        //sets cancelable to false
        dialog.setCancelable(false);

        //lets us redirect the pop up to the Google Play store
        dialog.setOnShowListener(di -> {
            // The click listener is replaced after the dialog is shown, so tapping Ok opens the
            // store page without dismissing the dialog.
            Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // Use button from dialog for setOnClickListener
            InstrumentationCallbacks.setOnClickListenerCalled(okButton, v -> startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.alneria.autoownersmobile"))));
        });

        Button authButton = findViewById(R.id.authButton);
        authButton.setEnabled(false);
        EditText emailField = findViewById(R.id.emailField);
        EditText passField = findViewById(R.id.passField);
        emailField.setEnabled(false);
        passField.setEnabled(false);

        // Actually show the dialog
        if(!isFinishing()) {
            dialog.show();
        }
    }

    // This method is what reads the login message API for the messages and assigns it to the correct place in the login fields to be displayed on the login page
    private void displayAdminMessage(JSONObject messages, String messageType, TextView messageTypeText, TextView messageTypeLinkText, ConstraintLayout messageTypeLayout) {
        try {

            if (messages.getJSONArray(messageType).length() > 0) {
                JSONObject messageContent = messages.getJSONArray(messageType).getJSONObject(0);
                messageTypeText.setText(messageContent.getString("message"));

                Boolean linkedMessage = messageContent.getBoolean("linkedMessage");

                if (linkedMessage) {
                    messageTypeLinkText.setText(messageContent.getString("messageLinkText"));
                    messageTypeLinkText.setVisibility(View.VISIBLE);

                    String messageLink = messageContent.getString("messageLinkAddress");

                    InstrumentationCallbacks.setOnClickListenerCalled(messageTypeLinkText, v -> {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(messageLink));
                        startActivity(i);
                    });
                }

                messageTypeLayout.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Builds a script that returns the page's messages of one type, such as "error", "success" or
     * "info". Renew and React scripts return an array, and the classic script returns one string.
     */
    private String getMessageJS(String type) {
        if(webView != null && webView.getUrl() != null) {
            String script;

            if (isRenewToggle) {
                // For type "error", this selects elements with category="error".
                script = "Array.from(document.querySelectorAll('[category=\"" + type + "\"]')).map(function(element) { return element.outerText; })";
            } else if(isOnReactPage()) {
                script = "Array.from(document.getElementsByClassName(\"" + type + "-notifications\"" + ")).map" +
                            "(function(element) { return element.outerText; })";
            } else {
                // For type "error", this reads the element with id "error-message-list".
                script = "document.getElementById(\"" + type + "-message-list\").textContent.trim()";
            }

            return script;
        } else {
            // Returned in place of a script when no page is loaded.
            return "An error occurred";
        }
    }

    public void feedbackButtonClick(View view) {
        //Link to the survey that asks for general feedback on issues with the app and/or the system
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://survey.alchemer.com/s3/6951258/Customer-portal-feedback")));
    }

    public void closeWarningMessage(View view) {
        warningMessageLayout.setVisibility(View.GONE);
    }

    public void closeSuccessMessage(View view) {
        successMessageLayout.setVisibility(View.GONE);
    }
    public void closeInfoMessage(View view) {
        infoMessageLayout.setVisibility(View.GONE);
    }

    public void navigateToOfflineDocs() {
        Intent intent = new Intent(BioLoginActivity.this, OfflineDocumentsActivity.class);
        //Removes the current webView from the global variable and opens a new WebView to load a new page
        GlobalWebView.getInstance().removeWebView();
        startActivity(intent);
        finish();
    }

    private void displayNonProdLogo() {
        ImageView logoImage = findViewById(R.id.login_logo_image);
        TextView environmentText = findViewById(R.id.environmentText);

        if (loginPageUrl.startsWith("https://customercenter-test.example/cp/")) {
            logoImage.setImageResource(R.drawable.full_logo_test);
            environmentText.setText(getString(R.string.login_environment_label, "TEST", BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));
            environmentText
                    .setTextColor(getResources().getColor(R.color.ao_test_environment, getTheme()));
        } else if (loginPageUrl.startsWith("https://customercenter-user.example/cp/")) {
            logoImage.setImageResource(R.drawable.full_logo_user);
            environmentText.setText(getString(R.string.login_environment_label, "USER", BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));
            environmentText
                    .setTextColor(getResources().getColor(R.color.ao_user_environment, getTheme()));
        }
    }

    /**
     * Pass either a message or a resource id; the resource id wins when both are given. A lockout
     * message is replaced by the standard lockout text and shows the reset link. A message
     * containing the update notice is not displayed.
     */
    private void showErrorMessage(String errorMessage, Integer errorMessageResourceId) {
        if (errorMessageResourceId != null) {
            errorMessage = getResources().getString(errorMessageResourceId);
        }

        //Checks the error messages to change the password field and email field red and then displays the error message
        if (errorMessage.contains(getResources().getString(R.string.multiple_failed_signin_attempts))) {
            errorMessage = getResources().getString(R.string.multiple_failed_signin_attempts);
            resetPasswordLink.setVisibility(View.VISIBLE);
        } else {
            resetPasswordLink.setVisibility(View.GONE);
        }
        if (!errorMessage.contains("We've implemented changes that require an update")) {
            errorMessageLayout.setVisibility(View.VISIBLE);
            errorMessageText.setText(errorMessage);
            emailField.setBackgroundResource(R.drawable.edit_text_error_border);
            passField.setBackgroundResource(R.drawable.edit_text_error_border);
            // The password is cleared from the field and from storage for every displayed error
            // except "all fields required" and session expiry.
            if (!errorMessage.contains(getResources().getString(R.string.all_fields_required)) && !errorMessage.contains("Your session has expired")) {
                clearPassField();
                clearStoredPassword();
            }
        }
    }

    private boolean isOnReactPage() {
        // Any URL containing "/ui" counts as a React page, including sign-in URLs that contain it.
        return (webView.getUrl() != null && webView.getUrl().contains("/ui"));
    }

    private boolean isRootUriHost(String url) {
        Uri target = Uri.parse(url);
        Uri root = Uri.parse(GlobalVariables.getRootUri(this));
        return root.getScheme() != null && root.getScheme().equalsIgnoreCase(target.getScheme())
                && root.getHost() != null && root.getHost().equalsIgnoreCase(target.getHost());
    }

    /**
     * Decides by looking for these phrases in the error text currently displayed.
     */
    private boolean isLockoutErrorDisplaying() {
        return errorMessageText.getText().toString().contains("You seem to be having trouble")
                || errorMessageText.getText().toString().contains("Sign in is temporarily locked");
    }
}
