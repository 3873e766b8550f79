/*
 * Checks the cold start: the app context is the App class with its guard SDK ready, and the
 * launcher intent opens the splash screen, which starts login and finishes. The login layout's
 * WebView must be the shared singleton, already pointed at the portal login page.
 */
package alneria.autoownersmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import alneria.autoownersmobile.App;
import alneria.autoownersmobile.AppTest;

import com.alneria.autoownersmobile.R;
import com.apiguard3.AGState;
import com.apiguard3.APIGuard;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

    @Test
    public void launcherOpensLoginWithTheLayoutWebViewOnTheLoginPage() throws Exception {
        assertTrue(context instanceof App);
        assertEquals(AGState.APIGuardStateReady, APIGuard.getSharedInstance().getState());

        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        Intent started = next(splash);
        assertEquals(BioLoginActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        BioLoginActivity login = launch(started);
        WebView webView = login.findViewById(R.id.webViewBio);
        assertEquals("https://customercenter.example/cp/ui/login", shadowOf(webView).getLastLoadedUrl());
        // assertSame proves the layout's view and the singleton are one instance, not two
        // WebViews.
        assertSame(webView, alneria.autoownersmobile.global.GlobalWebView.getInstance().getWebView());
    }
}
