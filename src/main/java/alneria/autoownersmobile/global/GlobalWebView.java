package alneria.autoownersmobile.global;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.alneria.autoownersmobile.BuildConfig;

public class GlobalWebView {

    private static WebView webView; // On first call of getInstance, this is null, and is only created with getWebView

    private static WebView viewHolder;
    private static GlobalWebView instance;
    private Context context;

    private GlobalWebView() {
        webView = getWebView();
    }

    /**
     * Get this global WebView and verify that is not anywhere in view hierarchy anymore.
     */
    public void removeWebView() {
        final WebView webView = getInstance().getWebView();
        if (webView == null) {
            // Do nothing
        } else if (webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
    }

    /**
     * Get the current webview that is used throughout the app.
     *
     * @return The global WebView, or null if it was not created yet.
     */
    public WebView getWebView() {
        return webView;
    }

    /**
     * Use this when the state of the application allows for the possibility that the WebView was not created
     * yet.
     *
     * @param context Context object.
     * @param view WebView to take if the global WebView was not created yet.
     * @return The global WebView.
     */
    public WebView getWebView(Context context, WebView view) {
        this.context = context.getApplicationContext();

        // Create the global WebView if it does not exist yet
        if (webView == null && view != null) {
            GlobalWebView.webView = view;
            webView.setWebChromeClient(
                    new WebChromeClient() {
                        @Override
                        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                            super.onConsoleMessage(consoleMessage);
                            return true;
                        }

                        @Override
                        public void onPermissionRequest(PermissionRequest request) {
                            if (isSameOrigin(request.getOrigin(),
                                    Uri.parse(GlobalVariables.getRootUri(GlobalWebView.this.context)))) {
                                request.grant(request.getResources());
                            } else {
                                request.deny();
                            }
                        }
                    });

            webView.getSettings().setJavaScriptEnabled(true);
            WebView.setWebContentsDebuggingEnabled(
                    (this.context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0); // For inspecting the WebView with Chrome DevTools
            // Append the app identifier to the user agent
            webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + "/AOApp Android " + BuildConfig.VERSION_CODE);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setSupportMultipleWindows(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setDatabaseEnabled(true);
            webView.getSettings().setLoadWithOverviewMode(true); // Zooms out so the page fits the WebView
            CookieManager.getInstance().setAcceptCookie(true);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        return webView;
    }

    private static boolean isSameOrigin(Uri origin, Uri root) {
        if (origin == null || root == null || origin.getScheme() == null || origin.getHost() == null) {
            return false;
        }
        return origin.getScheme().equalsIgnoreCase(root.getScheme())
                && origin.getHost().equalsIgnoreCase(root.getHost())
                && origin.getPort() == root.getPort();
    }

    /**
     * Get the singleton instance, creating it on first use.
     *
     * @return GlobalWebView instance
     */
    public static synchronized GlobalWebView getInstance() {
        if (instance == null) {
            instance = new GlobalWebView();
        }

        return instance;
    }
}
