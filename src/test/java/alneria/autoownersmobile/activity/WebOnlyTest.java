/*
 * Covers the single-page screen that shows one portal page in its WebView. Tests launch it with a
 * pageToLoad extra, call its WebViewClient and WebChromeClient directly, and check which intent it
 * starts. Sign-in pages route to login, the account page to the main screen, popups to a view
 * intent, and pages reached after a password change to login with reset flags. Location prompts,
 * pull-to-refresh and back on an outside page are checked as well.
 */
package alneria.autoownersmobile.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import alneria.autoownersmobile.AppTest;
import alneria.autoownersmobile.activity.rts.WhichVehicleActivity;

import com.alneria.autoownersmobile.R;


import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

public class WebOnlyTest extends AppTest {
    private static final String ROOT = "https://customercenter.example/cp/";

    private WebView open(String page) throws Exception {
        WebOnlyActivity activity = launch(new Intent(context, WebOnlyActivity.class).putExtra("pageToLoad", page));
        return activity.findViewById(R.id.webView);
    }

    private static Intent navigate(WebView web, String url) {
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        // The web view's context is the screen itself, which is how its started intent is found.
        return next((WebOnlyActivity) web.getContext());
    }

    @Test
    public void singlePageLoadsAndHandsOffToNativeScreens() throws Exception {
        WebView web = open(ROOT + "ui/claim-history");
        assertEquals(ROOT + "ui/claim-history", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, ROOT + "ui/claim-history");
        // Finishing the page makes the screen evaluate a script.
        assertNotNull(shadowOf(web).getLastEvaluatedJavascript());

        Intent login = navigate(web, ROOT + "sign-in");
        assertEquals(BioLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(ROOT + "sign-in", login.getStringExtra("pageToLoad"));
        assertFalse(login.hasExtra("PASS_RESET"));
        Intent home = navigate(open(ROOT + "ui/claim-history"), ROOT + "my-account");
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(ROOT + "my-account", home.getStringExtra("pageToLoad"));

        web = open(ROOT + "ui/claim-history");
        WebOnlyActivity activity = (WebOnlyActivity) web.getContext();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // The subclass plays the popup: requestFocusNodeHref writes the link into the message, and
        // a main-looper handler lets that message reach the screen.
        chrome.onCreateWindow(new WebView(activity) {
            @Override
            public Handler getHandler() {
                return new Handler(Looper.getMainLooper());
            }

            @Override
            public void requestFocusNodeHref(Message href) {
                href.getData().putString("url", "https://www.insurer.example/privacy");
            }
        }, false, true, null);
        Intent browser = next(activity);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.insurer.example/privacy", browser.getDataString());

        String[] answer = new String[1];
        // The callback records origin plus allow. It stays null until the permission result
        // arrives, then reads ROOT followed by true.
        chrome.onGeolocationPermissionsShowPrompt(ROOT, (origin, allow, retain) -> answer[0] = origin + allow);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        assertNull(answer[0]);
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
        assertEquals(ROOT + "true", answer[0]);

        // The layout's listener field is read by reflection so a refresh can fire without a swipe
        // gesture. One refresh means one reload.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(activity.findViewById(R.id.swipeContainer), "mListener").onRefresh();
        assertEquals(1, shadowOf(web).getReloadInvocations());

        activity = (WebOnlyActivity) open("https://roadside.example/resq?vin=1").getContext();
        // Back on an outside roadside page starts the vehicle picker.
        activity.onBackPressed();
        assertEquals(WhichVehicleActivity.class.getName(), next(activity).getComponent().getClassName());
    }

    @Test
    public void passwordChangedInModalSendsLoginResetFlags() throws Exception {
        WebView page = open(ROOT + "ui/claim-history");
        // Inside a normal page, the reset-password modal stays in the WebView and starts nothing.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, ROOT + "ui/login/reset-password"));
        assertNull(next((WebOnlyActivity) page.getContext()));

        // Each hop leaves a password page. It must reach login with PASS_RESET true and AutoLogin
        // present and false, because the default asked for here is true.
        for (String[] hop : new String[][] {{"password-update", "ui/home"}, {"ui/login/reset-password", "sign-in/confirm-email"}}) {
            Intent login = navigate(open(ROOT + hop[0]), ROOT + hop[1]);
            assertEquals(BioLoginActivity.class.getName(), login.getComponent().getClassName());
            assertTrue(login.getBooleanExtra("PASS_RESET", false));
            assertFalse(login.getBooleanExtra("AutoLogin", true));
        }
    }
}
