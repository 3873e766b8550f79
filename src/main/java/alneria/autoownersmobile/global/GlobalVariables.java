/*
 * Holds app-wide constants: URL paths for the customer center and the mobile API, preference and
 * intent-extra keys, external links, and the Volley retry policy used by outgoing requests. Most
 * URL constants are paths without a host. getRootUri chooses the production, user or test customer
 * center root from the installed version name. isLoginModalUrl checks a URL by substring against
 * the modal lists, and callTowAoic opens the dialer with the fixed phone URI. RETRY_BUTTON_PRESSED
 * is the only mutable field, a static flag shared across the app.
 */
package alneria.autoownersmobile.global;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Every member is static, so the class serves as a namespace and is never used through an
 * instance.
 */
public class GlobalVariables {

    // URL to open in WebView
    public static final String MOBILE_LOGIN_URL = "mobile-api/login";
    public static final String LOGIN_MESSAGES_URL = "mobile-api/login-messages";

    // AppDynamics EUM App Key values
    public static final String EUM_APP_KEY_PROD = "YOUR_EUM_APP_KEY_PROD";
    /**
     * App keys for the AppDynamics end-user monitoring agent, one per build kind; nothing in this
     * class chooses between them.
     */
    public static final String EUM_APP_KEY_TEST = "YOUR_EUM_APP_KEY_TEST";

    // Preference keys
    public static final String SAVE_EMAIL_PREF_KEY = "AO_USE_BIO";
    /**
     * These values are the stored preference keys themselves, so changing one makes entries that
     * were already saved unreachable. SAVE_EMAIL_PREF_KEY above is stored under "AO_USE_BIO", not
     * under its own name.
     */
    public static final String USE_BIOMETRICS_PREF_KEY = "USE_BIOMETRICS";
    public static final String USE_BIOMETRICS_PROMPTED_PREF_KEY = "USE_BIOMETRICS_PROMPTED";
    public static final String PASS_PREF_KEY = "AO_PASS";
    public static final String USER_PREF_KEY = "AO_EMAIL";
    public static final String JWT_TOKEN_PREF_KEY = "JWT_TOKEN";
    public static final String AUTO_DATA_PREF_KEY = "AUTO_DATA";

    // Login and Home Activity Intent values
    public static final String CLEAR_SESSION_DATA_EXT_KEY = "clearSessionData";
    /**
     * Intent extra keys are matched exactly, case included, so the sending and receiving
     * activities must use the same constant.
     */
    public static final String AUTO_LOGIN_EXT_KEY = "AutoLogin";
    public static final String RESET_PASS_EMAIL_SENT_EXT_KEY = "RESET_PASS_EMAIL_SENT";
    public static final String ERROR_500_PAGE_EXT_KEY = "ERROR_500_PAGE";
    public static final String INVALID_EMAIL_LINK_EXT_KEY = "INVALID_EMAIL_LINK";
    public static final String PASS_RESET_EXT_KEY = "PASS_RESET";
    public static final String PAGE_TO_LOAD_EXT_KEY = "pageToLoad";

    // URLs for mobile menu navigation
    // Login and Enrollment
    public static final String LOGIN_URL = "sign-in";
    public static final String ENROLL_URL = "sign-up";
    /**
     * The OLD_ paths keep the older "ui/" routes available next to the newer top-level ones.
     */
    public static final String OLD_LOGIN_URL = "ui/login";
    public static final String OLD_ENROLL_URL = "ui/enroll-policies";
    public static final String USER_AGREEMENT_URL = "customer-user-agreement";
    public static final String OLD_USER_AGREEMENT_URL = "ui/user-agreement";
    // Menu
    public static final String MANAGE_POLICIES_URL = "ui/manage-policies";
    /**
     * Menu destinations are paths under "ui/", with no leading slash.
     */
    public static final String MAKE_PAYMENT_URL = "ui/make-payment";
    public static final String PAYMENT_METHODS_URL = "ui/payment-methods";
    public static final String AUTOMATIC_PAYMENTS_URL = "ui/automatic-payments";
    public static final String CANCEL_ONLINE_SERVICE_URL = "ui/cancel-online-service";
    public static final String BILLING_DOCUMENTS_URL = "ui/billing-documents";
    public static final String PAYMENT_HISTORY_URL = "ui/payment-history";
    public static final String CLAIM_HISTORY_URL = "ui/claim-history";
    public static final String FORMS_URL = "ui/forms";
    public static final String POLICY_DOCUMENTS_URL = "ui/policy-documents";
    public static final String VIEW_CLAIM_URL = "ui/view-claim";
    public static final String CONTACT_US_URL = "ui/contact-us";
    public static final String PAPERLESS_OPTIONS_URL = "ui/paperless-options";
    /**
     * The newer home and profile routes have no "ui/" prefix; OLD_HOME_URL and
     * OLD_EDIT_PROFILE_URL hold the earlier routes.
     */
    public static final String HOME_URL = "my-account";
    public static final String EDIT_PROFILE_URL = "profile";
    public static final String OLD_HOME_URL = "ui/home";
    public static final String OLD_EDIT_PROFILE_URL = "ui/edit-profile";
    public static final String GLASS_CLAIM_URL = "ui/report-glass-claim";
    // Special Notice Modals
    public static final String PASSWORD_UPDATE_MODAL_URL = "password-update";
    /**
     * Modal route fragments. They are matched by substring in isLoginModalUrl, so each one also
     * matches any longer URL that contains it.
     */
    public static final String SECURITY_QUESTION_UPDATE_MODAL_URL = "security-question-update";
    public static final String NOTIFICATION_UPDATE_MODAL_URL = "notification-settings-update";
    public static final String RESET_PASSWORD_MODAL_URL = "reset-password";
    public static final String UNDELIVERABLE_MODAL_URL = "undeliverable";
    public static final String USER_AGREEMENT_MODAL_URL = "sign-user-agreement";
    public static final String UNVALIDATED_EMAIL_MODAL_URL = "unvalidated-email";
    public static final String ACTIVATE_EMAIL_MODAL_URL = "activate-email";
    public static final String CONFIRM_EMAIL_MODAL_URL = "confirm-email";
    public static final String OLD_SECURITY_QUESTION_UPDATE_MODAL_URL = "update-security-question";
    public static final String FAILED_UNVALIDATED_EMAIL_MODAL_URL = "failed-unvalidated-email";
    public static final String FAILED_VALIDATED_EMAIL_MODAL_URL = "failed-validated-email";
    public static final String OLD_USER_AGREEMENT_MODAL_URL = "login/user-agreement";
    public static final String UPDATE_REQUIRED_MODAL_URL = "update-required";
    /**
     * This list is always checked by isLoginModalUrl. RESET_PASSWORD_MODAL_URL appears here and in
     * OLD_LOGIN_MODAL_URLS, which does no harm because the first match returns.
     */
    public static final String[] LOGIN_MODAL_URLS = {
            ACTIVATE_EMAIL_MODAL_URL,
            CONFIRM_EMAIL_MODAL_URL,
            RESET_PASSWORD_MODAL_URL,
            PASSWORD_UPDATE_MODAL_URL,
            NOTIFICATION_UPDATE_MODAL_URL,
    SECURITY_QUESTION_UPDATE_MODAL_URL,
    UNDELIVERABLE_MODAL_URL,
    USER_AGREEMENT_MODAL_URL};
    /**
     * This list is checked only when isLoginModalUrl is called with isDirect set to true.
     */
    public static final String[] OLD_LOGIN_MODAL_URLS = {
            UNVALIDATED_EMAIL_MODAL_URL,
            UPDATE_REQUIRED_MODAL_URL,
            RESET_PASSWORD_MODAL_URL,
            FAILED_UNVALIDATED_EMAIL_MODAL_URL,
            FAILED_VALIDATED_EMAIL_MODAL_URL,
            OLD_SECURITY_QUESTION_UPDATE_MODAL_URL,
            OLD_USER_AGREEMENT_MODAL_URL
    };
    // Header Auth Value
    public static final String AUTH_HEADER = "Authorization";
    // Security Question Retrieval
    public static final String GET_SECURITY_QUESTION_URL = "mobile-api/retrieve-reset-password-info";
    /**
     * Preference key for a boolean flag. When ContentWebViewClient reads it as true, every
     * finished page gets commonJavascript.js instead of a script chosen by URL.
     */
    public static final String RENEW_TOGGLE = "RENEW_TOGGLE";
    // RTS Requests
    public static final String RTS_POLICY_URL = "v2/mobile-api/quest-rts";
    /**
     * Two of the roadside request paths carry a "v2/" prefix and the rest do not, so each constant
     * must be used as written.
     */
    public static final String RTS_STATUS_URL = "v2/mobile-api/quest-rts/check-toggle-status";
    public static final String RTS_TOGGLE = "RTS_TOGGLE";
    public static final String RTS_REDIRECT_URL = "mobile-api/honk-sdk-information";
    public static final String RTS_HONK_REVEAL_URL = "mobile-api/reveal-honk";
    // Safelite Toggle
    public static final String SAFELITE_AVAILABLE_TOGGLE = "safelite";
    /**
     * SAFELITE_AVAILABLE_TOGGLE above is a key name; this line holds the endpoint path.
     */
    public static final String SAFELITE_TOGGLE_URL = "mobile-api/reveal-safelite";
    // C-2 Logging
    public static final String C2_LOGGING_URL = "mobile-api/checkpoint";
    public static final String OFFLINE_DOCS_URL = "v2/mobile-api/offline-documents";
    /**
     * Unlike the surrounding paths, this is a complete absolute link.
     */
    public static final String AO_PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=com.example.mobileapp";

    // External URLs
    public static final String CUSTOMER_CENTER_PROD_URL = "https://customercenter.example/cp/";
    /**
     * getRootUri returns one of these three roots. ContentWebViewClient keeps URLs that contain
     * any of them inside the WebView and hands all others to external apps.
     */
    public static final String CUSTOMER_CENTER_TEST_URL = "https://customercenter-test.example/cp/";
    public static final String CUSTOMER_CENTER_USER_URL = "https://customercenter-user.example/cp/";
    /**
     * A relative path that carries its own query marker.
     */
    public static final String EMAIL_ACTIVATION_REDIRECT_URL = "sign-in?activationSuccess";
    public static final String EXTERNAL_CONTACT_US_URL = "https://www.insurer.example/about/contact-us/billing";
    /**
     * A tel: URI. callTowAoic passes it to ACTION_DIAL, which fills in the dialer without placing
     * the call.
     */
    public static final String PHONE_URI = "tel:1-555-555-0100";
    public static final String TERMS_OF_USE_URL = "https://www.insurer.example/terms-of-use";
    public static final String PRIVACY_POLICY_URL = "https://www.insurer.example/privacy";
    public static final String ACCESSIBILITY_URL = "https://www.insurer.example/accessibility";
    public static final String CUSTOMER_PORTAL_FEEDBACK_URL = "https://survey.example/s3/0000000/Customer-portal-feedback";

    // Volley Constants
    public static final DefaultRetryPolicy RETRY_POLICY = new DefaultRetryPolicy(
            5000 * 2,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    /**
     * Marker text for a server 500 response, distinct from the ERROR_500_PAGE intent extra key
     * above.
     */
    public static final String VOLLEY_500_ERROR_MESSAGE = "500 ERROR PAGE";
    // Password Reset Validation
    public static final String VALIDATE_EMAIL_URL = "/validate-email";
    // Retry Button
    public static boolean RETRY_BUTTON_PRESSED = false;

    /**
     * Call the tow truck number.
     *
     * @param context Context being called from.
     */
    public static void callTowAoic(Context context) {
        // ACTION_DIAL needs no call permission, because the user still confirms the call in the
        // dialer.
        final Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(PHONE_URI));
        context.startActivity(intent);
    }

    /**
     * Get the correct customer center root URI based on app version set in manifest.
     *
     * @param context Context being called from.
     * @return String URI.
     */
    public static String getRootUri(Context context) {
        // Production is the default and is kept when the package lookup fails or when the version
        // name contains neither marker.
        String uri = CUSTOMER_CENTER_PROD_URL;
        try {
            final PackageManager manager = context.getPackageManager();
            final PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            final String versionName = info.versionName;
            // "alpha" is tested first, so a name containing both markers gets the user root; for
            // example, "2.3-debug" gives the test root.
            if (versionName.contains("alpha")) {
                uri = CUSTOMER_CENTER_USER_URL;
            } else if (versionName.contains("debug")) {
                uri = CUSTOMER_CENTER_TEST_URL;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup failure is logged rather than rethrown, so callers still receive the
            // production root.
            FirebaseCrashlytics.getInstance().log("NameNotFoundException :: " + e.getMessage());
        }
        return uri;
    }

    /**
     * Check if the given URL contains one of the login modal URLs.
     *
     * @param url String URL to check against the modal URL list.
     * @param isDirect True to also check the old login modal URLs.
     * @return True if the given 'url' contains a URL of the login modal URL lists, false if not.
     */
    public static boolean isLoginModalUrl(String url, boolean isDirect) {
        // The list is copied because the list from Arrays.asList is fixed-size and would reject
        // addAll; the copy also leaves the shared arrays untouched.
        final ArrayList<String> modalList = new ArrayList<>(Arrays.asList(LOGIN_MODAL_URLS));
        if (isDirect) {
            modalList.addAll(Arrays.asList(OLD_LOGIN_MODAL_URLS));
        }
        // Substring test that returns on the first hit. For example, ".../cp/login/user-agreement"
        // matches only when isDirect is true, since it contains no entry of the newer list.
        for (String modalUrl : modalList) {
            if (url.contains(modalUrl)) {
                return true;
            }
        }
        // An empty URL reaches this line, because no modal fragment is empty.
        return false;
    }

}
