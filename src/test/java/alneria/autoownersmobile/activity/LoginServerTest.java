/*
 * Drives the login activity against the stub server. Each test edits or reads the stub's JSON
 * state, launches the activity with Robolectric, then polls until a banner, dialog, started intent
 * or logged checkpoint appears. The page lives in the shared WebView singleton, so its shadow is
 * where the tests fire client callbacks and read the last loaded URL and evaluated script. Answers
 * are handled later on the main looper, so checks wait with waitFor, settle or a sleep loop rather
 * than asserting at once.
 */
package alneria.autoownersmobile.activity;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import alneria.autoownersmobile.AppTest;
import alneria.autoownersmobile.StubServer;
import alneria.autoownersmobile.activity.forgotPassword.SecurityQuestionActivity;
import alneria.autoownersmobile.activity.offlinedocuments.OfflineDocumentsActivity;
import alneria.autoownersmobile.global.GlobalWebView;
import alneria.autoownersmobile.util.AppVersionUtility;

import com.alneria.autoownersmobile.R;

import java.lang.reflect.Proxy;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class LoginServerTest extends AppTest {
    /**
     * Portal URLs in these tests hang off the stub's origin, so links and page errors under it are
     * treated as the app's own pages. The same path on another host is not.
     */
    static final String ROOT = StubServer.ORIGIN + "/cp/";

    @Test
    public void bannersFromServerShowOpenAndClose() throws Exception {
        JSONObject data = state().getJSONObject("data");
        // The info banner comes from the stub's existing data; only a WARNING entry is added, as a
        // JSON array of message objects. state() returns a parsed copy, so the edit reaches the
        // stub only through replaceData.
        data.getJSONObject("loginMessages").put("WARNING", new JSONArray("[{message:'Slow today',linkedMessage:false}]"));
        StubServer.replaceData(data.toString());
        BioLoginActivity a = login(new Intent(context, BioLoginActivity.class));
        // The shadow WebView never finishes a page by itself, so the finished callback for the
        // login page is fired by hand to set off the banners.
        client().onPageFinished(web(), ROOT + "ui/login");
        ViewGroup info = a.findViewById(R.id.infoLine), warning = a.findViewById(R.id.warningLine);
        waitFor(() -> warning.getVisibility() == View.VISIBLE);
        assertEquals("Scheduled maintenance on Sunday from 1 AM to 3 AM.", text(a, R.id.infoText));
        assertEquals("Slow today", text(a, R.id.warningText));
        a.findViewById(R.id.infoLinkText).performClick();
        assertEquals(ROOT + "maintenance", next(a).getDataString());
        // Index 2 of each banner line is its close control. After both clicks both lines must be
        // GONE.
        info.getChildAt(2).performClick();
        warning.getChildAt(2).performClick();
        assertEquals(View.GONE, info.getVisibility());
        assertEquals(View.GONE, warning.getVisibility());
    }

    @Test
    public void requiredVersionAbove330AsksForUpdate() throws Exception {
        // The next test lets 330 through, so 331 is the lowest required version that must block
        // sign-in.
        BioLoginActivity a = loginRequiring(331);
        waitFor(() -> dialog() != null);
        assertEquals("An Update Is Required", title());
        // The check fails if any one of the three inputs is still enabled while the update dialog
        // is up.
        assertFalse(a.findViewById(R.id.authButton).isEnabled() || a.findViewById(R.id.emailField).isEnabled()
                || a.findViewById(R.id.passField).isEnabled());
        dialog().getButton(BUTTON_POSITIVE).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.alneria.autoownersmobile", next(a).getDataString());

        // A check started again after a cancelled one still asks for the update.
        AlertDialog first = dialog();
        // Keeping the launch dialog in first lets the wait below end only when a newly shown
        // dialog appears.
        AppVersionUtility check = new AppVersionUtility();
        check.getVersion(a);
        check.cancelRequest();
        check.getVersion(a);
        waitFor(() -> dialog() != first);
        assertEquals("An Update Is Required", title());
    }

    @Test
    public void requiredVersionAt330LetsSignIn() throws Exception {
        BioLoginActivity a = loginRequiring(330);
        // The quoted path matches the whole recorded value, so the wait ends once the stub has
        // logged the version request.
        waitFor(() -> seen("\"/cp/mobile-api/required-version\""));
        // Seeing the request does not mean its answer was handled. settle idles 25 times with 20
        // ms sleeps, about half a second, so a late dialog would be showing before assertNull.
        settle();
        assertNull(dialog());
        assertTrue(a.findViewById(R.id.authButton).isEnabled());
    }

    @Test
    public void userAgreementAcceptedThenSignsInAgain() throws Exception {
        store("jordan.new@example.com", "Welcome2025");
        login(new Intent(context, BioLoginActivity.class));
        agreementPage();
        assertEquals("User Agreement", title());
        dialog().getButton(BUTTON_POSITIVE).performClick();
        // Accepting records the agreement on the stub and then runs a script that re-enables the
        // page's controls. The wait looks for that script's text.
        waitFor(() -> js() != null && js().contains("disabled = false"));
        assertTrue(state().getJSONArray("agreements").toString().contains("jordan.new@example.com"));
        // Answering that script's callback with null lets the activity go on to the sign-in
        // script, which is built from the stored email and password.
        shadowOf(web()).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        assertTrue(js().contains("\"jordan.new@example.com\"") && js().contains("\"Welcome2025\"") && js().contains("logIn"));
    }

    @Test
    public void userAgreementRefusedShowsErrorAndViewOpensBrowser() throws Exception {
        store("jordan.new@example.com", "Welcome2025");
        BioLoginActivity a = login(new Intent(context, BioLoginActivity.class));
        agreementPage();
        web().loadUrl(ROOT + "login/user-agreement");
        AlertDialog agreement = dialog();
        agreement.getButton(BUTTON_POSITIVE).performClick();
        while (agreement.isShowing()) {
            shadowOf(Looper.getMainLooper()).runOneTask(); // stops before the token answer is handled
        }
        // The loop polls for up to 20 000 ms in 20 ms sleeps without touching the looper. The
        // login request goes out meanwhile, and its answer stays queued.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!seen("\"/cp/mobile-api/login\"") && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        StubServer.reset(); // the server forgets the fresh token before the PUT goes out
        // With the token gone, the PUT is refused. That shows the error dialog and sends the
        // WebView back to the login page.
        waitFor(() -> "User Agreement Error".equals(title()));
        assertEquals(ROOT + "ui/login", shadowOf(web()).getLastLoadedUrl());
        // The PUT was sent, yet the stub holds no agreement.
        assertTrue(seen("\"PUT\"") && state().getJSONArray("agreements").length() == 0);
        agreementPage();
        // On a second agreement dialog, the neutral button opens the agreement page through a view
        // intent.
        dialog().getButton(BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ROOT + "ui/user-agreement", next(a).getDataString());
    }

    @Test
    public void emailLinksOnLaunch() throws Exception {
        // An update-password link hands its full URL, query included, to the security question
        // screen.
        Intent started = next(login(link(ROOT + "update-password?key=K")));
        assertEquals(SecurityQuestionActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(ROOT + "update-password?key=K", started.getStringExtra("pageToLoad"));
        BioLoginActivity a = login(link(ROOT + "customer-user-agreement"));
        assertEquals(ROOT + "customer-user-agreement", next(a).getStringExtra("pageToLoad"));
        // The agreement link opens in another screen, and the login activity finishes.
        assertTrue(a.isFinishing());
        login(link(ROOT + "validate-email?k=V"));
        // A validate-email link loads straight into the shared WebView.
        assertEquals(ROOT + "validate-email?k=V", shadowOf(web()).getLastLoadedUrl());
        // The same path on another host is ignored, and the normal login page loads.
        login(link("https://elsewhere.example/cp/validate-email?k=V"));
        assertEquals(ROOT + "ui/login", shadowOf(web()).getLastLoadedUrl());
    }

    @Test
    public void emailLinksWhileLoginIsOpen() throws Exception {
        // Links that arrive through newIntent on an open login follow the same routing. The
        // foreign link after the valid one leaves the loaded URL unchanged.
        ActivityController<BioLoginActivity> c = Robolectric.buildActivity(BioLoginActivity.class).setup();
        c.newIntent(link(ROOT + "validate-email?k=V"));
        c.newIntent(link("https://elsewhere.example/cp/validate-email?k=W"));
        assertEquals(ROOT + "validate-email?k=V", shadowOf(web()).getLastLoadedUrl());
        c.newIntent(link(ROOT + "update-password?key=K"));
        assertEquals(SecurityQuestionActivity.class.getName(), next(c.get()).getComponent().getClassName());
        c.newIntent(link(ROOT + "customer-user-agreement"));
        Intent started = next(c.get());
        assertEquals(WebOnlyActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(ROOT + "customer-user-agreement", started.getStringExtra("pageToLoad"));
    }

    @Test
    public void pageErrorOffersTryAgainAndIsLogged() throws Exception {
        BioLoginActivity a = login(new Intent(context, BioLoginActivity.class));
        // A timeout on the login page itself shows the retry dialog.
        client().onReceivedError(web(), request(ROOT + "ui/login"), error("net::ERR_TIMED_OUT"));
        assertEquals("Something went wrong", title());
        dialog().getButton(BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = next(a);
        assertEquals(BioLoginActivity.class.getName(), started.getComponent().getClassName());
        // Try again restarts login in a fresh task; the flags must be exactly these two.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags());
        // The error is also posted to the stub's checkpoint log with the failing URL and the error
        // description.
        waitFor(() -> checkpoints().length() > 0);
        JSONObject body = checkpoints().getJSONObject(0).getJSONObject("body");
        assertEquals(ROOT + "ui/login", body.getString("request_url"));
        assertEquals("net::ERR_TIMED_OUT", body.getString("error_description"));
    }

    @Test
    public void pageErrorOfflineOrOutsideThePortalShowsNoDialog() throws Exception {
        BioLoginActivity a = login(new Intent(context, BioLoginActivity.class));
        // Neither a cache miss on the page nor a failure on a static image brings up a dialog.
        // Only one of the two reaches the checkpoint log.
        client().onReceivedError(web(), request(ROOT + "ui/login"), error("net::ERR_CACHE_MISS"));
        client().onReceivedError(web(), request(ROOT + "static/img/logo.png"), error("net::ERR_FAILED"));
        waitFor(() -> checkpoints().length() > 0);
        // settle gives any second log entry time to arrive before the count is checked.
        settle();
        assertEquals(1, checkpoints().length());
        assertNull(dialog());
        // Once offline, a disconnected error opens offline documents instead of a dialog.
        setOnline(false);
        client().onReceivedError(web(), request(ROOT + "ui/login"), error("net::ERR_INTERNET_DISCONNECTED"));
        assertEquals(OfflineDocumentsActivity.class.getName(), next(a).getComponent().getClassName());
        assertNull(dialog());
    }

    @Test
    public void serverErrorPageSendsBackToLoginWithBanner() throws Exception {
        store("casey.broken@example.com", "Outage500x");
        // With these stored credentials, the main screen ends by starting login flagged
        // ERROR_500_PAGE and finishing itself.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent started = next(main);
        assertTrue(started.getBooleanExtra("ERROR_500_PAGE", false) && main.isFinishing());
        BioLoginActivity a = launch(started);
        // The login error line shows the 500 message, and the stub's checkpoints name the
        // signed-in user.
        assertEquals(context.getString(R.string.error_500_page_message), text(a, R.id.errorText));
        assertEquals(View.VISIBLE, a.findViewById(R.id.errorLine).getVisibility());
        waitFor(() -> checkpoints().toString().contains("500 page returned for user: casey.broken@example.com"));
    }

    /**
     * The stub is edited before launch, so the version check run at launch reads the new value.
     */
    private BioLoginActivity loginRequiring(int version) throws Exception {
        JSONObject data = state().getJSONObject("data");
        data.getJSONObject("requiredVersion").put("android", version);
        StubServer.replaceData(data.toString());
        return login(new Intent(context, BioLoginActivity.class));
    }

    private void agreementPage() {
        // Returning false keeps the agreement URL in the WebView, where the client brings up the
        // agreement dialog.
        assertFalse(client().shouldOverrideUrlLoading(web(), ROOT + "login/user-agreement"));
    }

    private void store(String email, String password) {
        // commit writes synchronously, so both values are stored before the activity reads them.
        prefs().edit().putString("AO_EMAIL", email).putString("AO_PASS", password).commit();
    }

    private static BioLoginActivity login(Intent intent) {
        // setup takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(BioLoginActivity.class, intent).setup().get();
    }

    private Intent link(String url) {
        // The explicit component sends the view intent to the login activity whatever URL it
        // carries.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url), context, BioLoginActivity.class);
    }

    private static WebView web() {
        // One WebView instance serves every activity, so each test reads the same shadow.
        return GlobalWebView.getInstance().getWebView();
    }

    private static WebViewClient client() {
        return shadowOf(web()).getWebViewClient();
    }

    private static String js() {
        return shadowOf(web()).getLastEvaluatedJavascript();
    }

    private static String text(BioLoginActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title() {
        // Returns null when no dialog is showing or the dialog has no title view, so waits can
        // compare without guarding.
        TextView title = dialog() == null ? null : dialog().findViewById(R.id.alertTitle);
        return title == null ? null : title.getText().toString();
    }

    private static JSONObject state() throws Exception {
        // Each call parses a fresh copy of the stub's state.
        return new JSONObject(StubServer.state());
    }

    private static JSONArray checkpoints() {
        // Any failure becomes an AssertionError, so callers such as wait lambdas need no throws
        // clause.
        try {
            return state().getJSONArray("checkpoints");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static boolean seen(String text) {
        try {
            // This is a plain substring search over the serialized state. Callers wrap a value in
            // quotes so that a path does not also match longer paths starting with it.
            return StubServer.state().contains(text);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void settle() throws InterruptedException {
        // The loop spends about 500 ms of wall time, 25 rounds of 20 ms, idling the main looper
        // after each sleep.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? true : Uri.parse(url));
    }

    private static WebResourceError error(String description) {
        // The error code is fixed; only the description differs between tests.
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return -2;
            }

            @Override
            public CharSequence getDescription() {
                return description;
            }
        };
    }
}
