/*
 * Drives MainActivity, and the screens sharing its drawer and toolbar, through Robolectric against
 * the stub server. It then checks what the app left behind: started intents, stored preferences,
 * WebView loads and the requests the server logged. home seeds the saved sign-in; request finds a
 * logged request. pick, idle and answer tap a menu item or dialog button and then run the main
 * looper, so the resulting work happens before each assertion.
 */
package alneria.autoownersmobile.activity;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import alneria.autoownersmobile.AppTest;
import alneria.autoownersmobile.StubServer;
import alneria.autoownersmobile.activity.rts.ErrorActivity;
import alneria.autoownersmobile.activity.rts.WhichVehicleActivity;
import alneria.autoownersmobile.util.AoToolbar;
import alneria.autoownersmobile.util.JWTAuthenticationService;

import com.alneria.autoownersmobile.R;
import com.google.android.material.navigation.NavigationView;

import java.security.Security;
import java.time.Duration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class HomeTest extends AppTest {
    /**
     * Every loaded URL is compared against this base: StubServer.ORIGIN followed by /cp/, the same
     * prefix request adds to paths.
     */
    static final String ROOT = "https://customercenter.example/cp/";

    /**
     * Stores the saved email, password and RENEW_TOGGLE with commit, which writes before
     * returning, so the activity sees them when it starts. A null intent launches MainActivity
     * plainly; otherwise the given intent is launched, for example one that another screen
     * started.
     */
    MainActivity home(Intent intent, boolean renew) throws Exception {
        prefs().edit().putString("AO_EMAIL", "pat.driver@example.com").putString("AO_PASS", "Roadtrip42")
                .putBoolean("RENEW_TOGGLE", renew).commit();
        return launch(intent == null ? new Intent(context, MainActivity.class) : intent);
    }

    /**
     * Returns the most recent request the server logged for /cp/ plus path, or null if there is
     * none; scanning from the end means that after two logins the second one is found.
     */
    static JSONObject request(String path) throws Exception {
        JSONArray all = new JSONObject(StubServer.state()).getJSONArray("requests");
        for (int i = all.length() - 1; i >= 0; i--) {
            if (all.getJSONObject(i).getString("path").equals("/cp/" + path)) return all.getJSONObject(i);
        }
        return null;
    }

    /**
     * Acts as a tap on the drawer item with that id, then idles so that the navigation it posts
     * has run.
     */
    static void pick(NavigationView nav, int id) {
        nav.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /**
     * idleFor moves the main looper clock one second forward, so work posted with a short delay
     * runs too, not only work that is already due.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Clicks a button on the newest dialog, which must be an androidx AlertDialog or the cast
     * fails, then runs what the click posted.
     */
    static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeStartSignsInAgainThenStoresDocumentsTogglesAndBiometricChoice() throws Exception {
        // replaceData swaps all the data at once, so the current data is edited and sent back
        // whole. Here rtsUnavailable is set, and honkAvailable and safelite are cleared.
        JSONObject data = new JSONObject(StubServer.state()).getJSONObject("data");
        data.getJSONObject("toggles").put("rtsUnavailable", true).put("honkAvailable", false).put("safelite", false);
        StubServer.replaceData(data.toString());
        // The server never issued this token, so home has to sign in again with the saved email
        // and password.
        prefs().edit().putString("JWT_TOKEN", "Bearer stale").commit();
        MainActivity a = home(null, false);
        // The first dialog is the biometric choice; its positive button sets both USE_BIOMETRICS
        // and USE_BIOMETRICS_PROMPTED.
        answer(BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("USE_BIOMETRICS", false) && prefs().getBoolean("USE_BIOMETRICS_PROMPTED", false));

        // Server answers arrive on other threads, so the test waits until both the toggle key and
        // the offline-document key are stored.
        waitFor(() -> prefs().contains("safelite") && prefs().contains("offlineDocs"));
        JSONObject login = new JSONObject(request("mobile-api/login").getString("body"));
        assertEquals("pat.driver@example.com", login.getString("username"));
        assertEquals("Roadtrip42", login.getString("password"));
        String token = prefs().getString("JWT_TOKEN", null);
        // The toggle check carried the token stored after the new login, which shows the stale
        // token was replaced before that call went out.
        assertEquals(token, request("v2/mobile-api/quest-rts/check-toggle-status").getJSONObject("headers").getString("Authorization"));
        assertTrue(prefs().getString("offlineDocs", "").contains("2NV8SPR22N0005678"));
        // Both reads default to true, so this passes only if each key was written as false from
        // the edited toggles.
        assertFalse(prefs().getBoolean("RTS_TOGGLE", true) || prefs().getBoolean("safelite", true));
        a.navigateToRTS();
        // With rtsUnavailable set, navigateToRTS starts ErrorActivity instead of
        // WhichVehicleActivity.
        assertEquals(ErrorActivity.class.getName(), next(a).getComponent().getClassName());

        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        // A second start, with the choice already recorded, opens no new dialog: the newest dialog
        // is still the one from the first start.
        home(null, false);
        assertSame(shown, ShadowDialog.getLatestDialog());

        // A keystore that cannot be opened gives no preferences, and the headers carry no token.
        Security.removeProvider("AndroidKeyStore");
        assertNull(JWTAuthenticationService.getHeaders(a).get("Authorization"));
    }

    @Test
    public void drawerOpensSubMenusLoadsPagesAndSignsOut() throws Exception {
        MainActivity a = home(null, false);
        WebView w = a.findViewById(R.id.mainWebView);
        NavigationView nav = a.findViewById(R.id.navigation_view);
        View header = nav.getHeaderView(0);
        TextView title = header.findViewById(R.id.nav_header_title);
        // Each pair holds a top-level drawer item and an item found only in the submenu that item
        // opens.
        int[][] subs = {{R.id.nav_payments, R.id.nav_make_payment}, {R.id.nav_profile, R.id.nav_edit_profile},
                {R.id.nav_documents, R.id.nav_policy_documents}, {R.id.nav_claims, R.id.glassClaim}};
        String[] titles = {"Payments", "Profile", "Documents", "Claims"};
        // Each round opens a submenu and checks the header title and the child item. It then taps
        // the header to return to Menu and the top-level list.
        for (int k = 0; k < 4; k++) {
            pick(nav, subs[k][0]);
            assertEquals(titles[k], title.getText().toString());
            assertNotNull(nav.getMenu().findItem(subs[k][1]));
            header.performClick();
            idle();
            assertEquals("Menu", title.getText().toString());
            assertNotNull(nav.getMenu().findItem(R.id.nav_payments));
        }
        // With safelite false, the Claims submenu leaves out the glassClaim item, so the
        // preference is set before the submenu opens.
        prefs().edit().putBoolean("safelite", false).commit();
        pick(nav, R.id.nav_claims);
        assertNull(nav.getMenu().findItem(R.id.glassClaim));
        pick(nav, R.id.nav_claim_history);
        assertEquals(ROOT + "ui/claim-history", shadowOf(w).getLastLoadedUrl());
        a.findViewById(R.id.phone_image).performClick();
        assertEquals(ROOT + "ui/contact-us", shadowOf(w).getLastLoadedUrl());
        header.performClick();
        idle();
        // Sign out starts BioLoginActivity; comparing the whole flag value with assertEquals also
        // shows that no other flag is set.
        pick(nav, R.id.nav_sign_out);
        Intent i = next(a);
        assertEquals(BioLoginActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, i.getFlags());
    }

    @Test
    public void drawerOnAnotherScreenOpensHomeOnThePickedPage() throws Exception {
        // On ErrorActivity, the phone icon and the drawer start MainActivity with the page in the
        // pageToLoad extra, and home then launches that intent.
        ErrorActivity e = launch(new Intent(context, ErrorActivity.class));
        e.findViewById(R.id.phone_image).performClick();
        assertEquals(ROOT + "ui/contact-us", next(e).getStringExtra("pageToLoad"));
        NavigationView nav = e.findViewById(R.id.navigation_view);
        pick(nav, R.id.nav_payments);
        pick(nav, R.id.nav_make_payment);
        MainActivity a = home(next(e), false);
        assertEquals(ROOT + "ui/make-payment", shadowOf((WebView) a.findViewById(R.id.mainWebView)).getLastLoadedUrl());
        // Declining biometrics still records that the question was asked.
        answer(BUTTON_NEGATIVE);
        assertFalse(prefs().getBoolean("USE_BIOMETRICS", true));
        assertTrue(prefs().getBoolean("USE_BIOMETRICS_PROMPTED", false));
    }

    @Test
    public void renewedToolbarNavigatesAndSignsOut() throws Exception {
        MainActivity a = home(null, true);
        WebView w = a.findViewById(R.id.mainWebView);
        View back = a.findViewById(R.id.back_button), edit = a.findViewById(R.id.edit_profile_button);
        // Firing the page-load callbacks lets the toolbar react to a loaded page; on the first
        // page, the back button stays invisible.
        shadowOf(w).performSuccessfulPageLoadClientCallbacks();
        idle();
        assertEquals(View.INVISIBLE, back.getVisibility());
        // Edit profile loads the profile page and swaps which of back and edit is visible.
        edit.performClick();
        idle();
        assertEquals(ROOT + "profile", shadowOf(w).getLastLoadedUrl());
        assertTrue(back.getVisibility() == View.VISIBLE && edit.getVisibility() == View.INVISIBLE);
        a.findViewById(R.id.sign_out_button).performClick();
        // On this toolbar, sign out sends the page a signOut event through JavaScript instead of
        // starting an activity.
        assertEquals("dispatchEvent(new CustomEvent('signOut'));", shadowOf(w).getLastEvaluatedJavascript());
        // Two history entries give the WebView somewhere to go back to, so back calls goBack once
        // and edit shows again.
        shadowOf(w).pushEntryToHistory(ROOT + "my-account");
        shadowOf(w).pushEntryToHistory(ROOT + "profile");
        back.performClick();
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        assertEquals(View.VISIBLE, edit.getVisibility());
        // The logo loads my-account in the home WebView. On ErrorActivity, it instead starts
        // MainActivity with that page and finishes the current screen.
        a.findViewById(R.id.toolbar_logo_image).performClick();
        assertEquals(ROOT + "my-account", shadowOf(w).getLastLoadedUrl());
        ErrorActivity e = launch(new Intent(context, ErrorActivity.class));
        e.findViewById(R.id.toolbar_logo_image).performClick();
        Intent i = next(e);
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(ROOT + "my-account", i.getStringExtra("pageToLoad"));
        assertTrue(e.isFinishing());

        // A toolbar handed a web view that has loaded no page yet still goes back.
        new AoToolbar(e, new WebView(e)).getBackButton().performClick();
        assertEquals(MainActivity.class.getName(), next(e).getComponent().getClassName());
    }

    @Test
    public void homeWebViewRoutesLinksAndPullToRefreshReloads() throws Exception {
        MainActivity a = home(null, false);
        WebView w = a.findViewById(R.id.mainWebView);
        WebViewClient client = shadowOf(w).getWebViewClient();
        // Returning false lets the WebView load an ordinary customer-center page itself, and
        // nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(w, ROOT + "ui/billing-documents"));
        assertNull(next(a));
        // glassclaim pages leave the WebView and open in WebOnlyActivity with the full URL, query
        // included.
        assertTrue(client.shouldOverrideUrlLoading(w, ROOT + "ui/glassclaim?claim=1"));
        Intent i = next(a);
        assertEquals(WebOnlyActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(ROOT + "ui/glassclaim?claim=1", i.getStringExtra("pageToLoad"));
        // A link to another host goes to an outside app through ACTION_VIEW, and a mailto link
        // goes through ACTION_SENDTO.
        assertTrue(client.shouldOverrideUrlLoading(w, "https://www.insurer.example/privacy"));
        i = next(a);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://www.insurer.example/privacy", i.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(w, "mailto:help@insurer.example"));
        assertEquals(Intent.ACTION_SENDTO, next(a).getAction());

        // A pull ends in the listener once the spinner animation is drawn, which the host cannot do.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(a.findViewById(R.id.swipeContainer), "mListener").onRefresh();
        assertEquals(1, shadowOf(w).getReloadInvocations());

        ((MainActivity) shadowOf(w).getJavascriptInterface("MainActivityJavascriptInterface")).navigateToRTS();
        assertEquals(WhichVehicleActivity.class.getName(), next(a).getComponent().getClassName());
        // Reaching the sign-in page starts BioLoginActivity with clearSessionData set to true.
        assertTrue(client.shouldOverrideUrlLoading(w, ROOT + "sign-in"));
        i = next(a);
        assertEquals(BioLoginActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra("clearSessionData", false));

        // Links that no installed app takes stay out of the WebView without a crash.
        shadowOf((Application) context).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(w, "mailto:help@insurer.example"));
        assertTrue(client.shouldOverrideUrlLoading(w, "market://details?id=example"));
    }

    @Test
    public void chooserGetsThePickedImageOrNullAndDownloadsAreEnqueued() throws Exception {
        MainActivity a = home(null, false);
        WebView w = a.findViewById(R.id.mainWebView);
        WebChromeClient chrome = shadowOf(w).getWebChromeClient();
        List<Uri[]> got = new ArrayList<>();
        // Returning true means the client keeps the callback; it starts an ACTION_GET_CONTENT
        // picker for images.
        assertTrue(chrome.onShowFileChooser(w, got::add, null));
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/7")));
        // A chooser is opened while another is still waiting, and the result is then cancelled.
        // Both callbacks end with null, so there are three results in all.
        chrome.onShowFileChooser(w, got::add, null);
        chrome.onShowFileChooser(w, got::add, null);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(3, got.size());
        assertEquals("content://media/7", got.get(0)[0].toString());
        assertTrue(got.get(1) == null && got.get(2) == null);

        // The request's title comes from the filename in the Content-Disposition header, card.pdf
        // here, and a toast confirms the download.
        shadowOf(w).getDownloadListener().onDownloadStart(ROOT + "files/id-card.pdf", "agent", "attachment; filename=card.pdf", "application/pdf", 10);
        DownloadManager.Request r = shadowOf(a.getSystemService(DownloadManager.class)).getRequest(0);
        assertEquals(ROOT + "files/id-card.pdf", shadowOf(r).getUri().toString());
        assertEquals("card.pdf", shadowOf(r).getTitle().toString());
        assertEquals("Downloading File", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadBelowApi30AsksForStorageBeforeEnqueueing() throws Exception {
        MainActivity a = home(null, false);
        WebView w = a.findViewById(R.id.mainWebView);
        DownloadManager manager = a.getSystemService(DownloadManager.class);
        String write = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Only SDK 35 is installed, so the phone's API level is lowered for this test alone.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to 29 to reach the storage-permission path, and finally puts the real
        // value back for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            shadowOf(w).getDownloadListener().onDownloadStart(ROOT + "a.pdf", "agent", "", "application/pdf", 1);
            // Without the permission, the first download shows a dialog whose neutral button
            // requests write access with request code 1.
            answer(BUTTON_NEUTRAL);
            ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
            assertEquals(1, asked.requestCode);
            assertEquals(write, asked.requestedPermissions[0]);
            // Once a rationale should be shown, a download only shows a toast and enqueues
            // nothing.
            shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(write, true);
            shadowOf(w).getDownloadListener().onDownloadStart(ROOT + "a.pdf", "agent", "", "application/pdf", 1);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Enable storage permissions"));
            assertEquals(0, shadowOf(manager).getRequestCount());
            shadowOf(a.getApplication()).grantPermissions(write);
            a.onRequestPermissionsResult(1, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
            shadowOf(w).getDownloadListener().onDownloadStart(ROOT + "a.pdf", "agent", "", "application/pdf", 1);
            assertEquals(1, shadowOf(manager).getRequestCount());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /**
     * NoticeActivity lists exactly one notice, and the test checks that row's title and body.
     */
    @Test
    public void noticeListShowsItsNotice() throws Exception {
        NoticeActivity n = launch(new Intent(context, NoticeActivity.class));
        RecyclerView list = n.findViewById(R.id.notificationRecyclyerView);
        assertEquals(1, list.getChildCount());
        assertEquals("Title", ((TextView) list.getChildAt(0).findViewById(R.id.notificationTitle)).getText().toString());
        assertEquals("Body", ((TextView) list.getChildAt(0).findViewById(R.id.notificationBody)).getText().toString());
    }
}
