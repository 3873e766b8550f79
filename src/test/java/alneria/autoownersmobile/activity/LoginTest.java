/*
 * Exercises the login activity's handling of the shared WebView. Tests launch the activity, fire
 * WebViewClient callbacks by hand and answer the last evaluated script's callback to play the
 * page's reply. Results are read from stored preferences, the error and reset-link views, the last
 * evaluated script and the next started intent. open sets the fields a and web that every helper
 * uses, so each test calls it first.
 */
package alneria.autoownersmobile.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.TextView;

import alneria.autoownersmobile.AppTest;
import alneria.autoownersmobile.global.GlobalVariables;
import alneria.autoownersmobile.global.GlobalWebView;

import com.alneria.autoownersmobile.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

    private static final String ROOT = "https://customercenter.example/cp/";
    /**
     * This is a one-element JSON array, the shape in which pageSays feeds sign-in errors to the
     * script callback.
     */
    private static final String LOCKOUT = "[\"You seem to be having trouble signing in. Try later.\"]";
    private BioLoginActivity a;
    private WebView web;

    private void open(String page) throws Exception {
        Intent intent = new Intent(context, BioLoginActivity.class);
        if (page != null) intent.putExtra("pageToLoad", ROOT + page);
        a = launch(intent);
        web = GlobalWebView.getInstance().getWebView();
        // The page is never really loaded, so the finished callback runs by hand with whatever URL
        // the WebView last recorded.
        client().onPageFinished(web, web.getUrl());
    }

    private WebViewClient client() {
        return shadowOf(web).getWebViewClient();
    }

    private void storeCredentials(boolean biometrics) {
        prefs().edit().putString("AO_EMAIL", "pat.driver@example.com").putString("AO_PASS", "Roadtrip42")
                .putBoolean("USE_BIOMETRICS", biometrics).commit();
    }

    private void signIn(String email, String pass) {
        ((TextView) a.findViewById(R.id.emailField)).setText(email);
        ((TextView) a.findViewById(R.id.passField)).setText(pass);
        a.findViewById(R.id.authButton).performClick();
    }

    private void pageSays(String json) {
        // Idling 600 ms of looper time first lets a delayed script evaluation run, so the callback
        // answered next belongs to it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(json);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String js() {
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    private Intent route(String path) {
        // true means the URL leaves the WebView, so an intent must have been started.
        assertTrue(client().shouldOverrideUrlLoading(web, ROOT + path));
        return next(a);
    }

    @Test
    public void signInStoresCredentialsAndSendsTheSignInScript() throws Exception {
        open("sign-in");
        ((CheckBox) a.findViewById(R.id.emailCheck)).setChecked(true);
        signIn("pat.driver@example.com", "Roadtrip42");
        assertEquals("pat.driver@example.com", prefs().getString("AO_EMAIL", null));
        assertEquals("Roadtrip42", prefs().getString("AO_PASS", null));
        assertTrue(prefs().getBoolean("AO_USE_BIO", false));
        assertTrue(prefs().getBoolean("RENEW_TOGGLE", false));
        assertTrue(js().contains("'signIn'"));
        // The script text must match exactly, including the long run of spaces between the two
        // fields.
        assertTrue(js().contains("username: \"pat.driver@example.com\",                password: \"Roadtrip42\""));
    }

    @Test
    public void signedInPagesRouteToHomeOrSinglePage() throws Exception {
        open(null);
        assertEquals(MainActivity.class.getName(), route("my-account").getComponent().getClassName());
        Intent other = route("ui/make-payment");
        assertEquals(WebOnlyActivity.class.getName(), other.getComponent().getClassName());
        assertEquals(ROOT + "ui/make-payment", other.getStringExtra("pageToLoad"));
        // A sign-in sub-page also leaves the login activity, and its URL travels in pageToLoad.
        assertEquals(ROOT + "sign-in/password-update", route("sign-in/password-update").getStringExtra("pageToLoad"));
    }

    @Test
    public void loginModalListsDecideWhatLeavesTheLoginPage() throws Exception {
        open(null);
        String oldModal = ROOT + "ui/login/update-security-question";
        // The old ui/login modal and the sign-in page stay in the WebView and start nothing.
        // isLoginModalUrl accepts modal sub-paths but not the plain login page.
        assertFalse(client().shouldOverrideUrlLoading(web, oldModal));
        assertFalse(client().shouldOverrideUrlLoading(web, ROOT + "sign-in"));
        assertNull(next(a));
        assertTrue(GlobalVariables.isLoginModalUrl(oldModal, true));
        assertTrue(GlobalVariables.isLoginModalUrl(ROOT + "sign-in/undeliverable", true));
        assertFalse(GlobalVariables.isLoginModalUrl(ROOT + "ui/login", true));
    }

    @Test
    public void lockoutMessageShowsResetLinkAndClearsStoredPassword() throws Exception {
        storeCredentials(false);
        open(null);
        ((TextView) a.findViewById(R.id.passField)).setText("Roadtrip42");
        pageSays(LOCKOUT);
        assertEquals(a.getString(R.string.multiple_failed_signin_attempts), text(R.id.errorText));
        assertNull(prefs().getString("AO_PASS", null));
        assertEquals("", text(R.id.passField));
        ViewGroup link = a.findViewById(R.id.passResetLinkLine);
        assertEquals(View.VISIBLE, link.getVisibility());
        // The link line's first child is the clickable reset link.
        link.getChildAt(0).performClick();
        assertTrue(next(a).getComponent().getClassName().endsWith("ResetPasswordActivity"));
    }

    @Test
    public void emptyFieldsKeepThePasswordOtherErrorsClearIt() throws Exception {
        storeCredentials(false);
        open(null);
        // A password of one space counts as empty: the required-fields message shows and the
        // stored password is kept.
        signIn("pat.driver@example.com", " ");
        assertEquals(a.getString(R.string.all_fields_required), text(R.id.errorText));
        assertEquals("Roadtrip42", prefs().getString("AO_PASS", null));
        // Any other page error is shown as sent, hides the reset link and drops the stored
        // password.
        pageSays("[\"Invalid password\"]");
        assertEquals("Invalid password", text(R.id.errorText));
        assertEquals(View.GONE, a.findViewById(R.id.passResetLinkLine).getVisibility());
        assertNull(prefs().getString("AO_PASS", null));
        pageSays(LOCKOUT);
        // After a lockout, even an empty email leaves the lockout message in place of the
        // required-fields one.
        signIn("", "x");
        assertEquals(a.getString(R.string.multiple_failed_signin_attempts), text(R.id.errorText));
    }

    @Test
    public void biometricSuccessSignsInWithStoredCredentials() throws Exception {
        storeCredentials(true);
        open(null);
        // The first idle lets the biometric prompt start. The second runs the success result,
        // which fills and submits the page's form.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(js().contains("getElementById('username').value = \"pat.driver@example.com\"; "
                + "document.getElementById('password').value = \"Roadtrip42\"; document.getElementById('logIn').click()"));
    }

    @Test
    public void biometricWithoutCredentialsToastsAndWithoutSensorShowsDialog() throws Exception {
        open(null);
        // With no credentials stored, a biometric start only shows a toast.
        a.startBiometricLogin(null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please login with your username"));
        storeCredentials(false);
        ShadowBiometricManager manager = Shadow.extract(context.getSystemService(BiometricManager.class));
        // With credentials but no usable sensor, a dialog explains instead.
        manager.setCanAuthenticate(false);
        a.startBiometricLogin(null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(a.getString(R.string.biometric_notfound), message.getText().toString());
    }

    @Test
    public void enrollOpensTheEnrollPageOfTheLoadedLogin() throws Exception {
        open(null);
        // Enroll follows the last page started in the WebView. The login page leads to
        // ui/enroll-policies; once a sign-in page has started, it leads to sign-up in the
        // single-page screen.
        a.enrollButtonClicked(null);
        assertEquals(ROOT + "ui/enroll-policies", next(a).getStringExtra("pageToLoad"));
        client().onPageStarted(web, ROOT + "sign-in", null);
        a.enrollButtonClicked(null);
        Intent enroll = next(a);
        assertEquals(WebOnlyActivity.class.getName(), enroll.getComponent().getClassName());
        assertEquals(ROOT + "sign-up", enroll.getStringExtra("pageToLoad"));
    }
}
