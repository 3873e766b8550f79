// Stand-in for the monitoring agent's call-site hooks (com.appdynamics.eumagent.runtime), which is not available to this build.
package com.appdynamics.eumagent.runtime;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Hooks the app calls around WebView loads and click-listener registration. Each one reports an
 * event to the started agent; setOnClickListenerCalled also does the registration itself.
 */
public class InstrumentationCallbacks {

    public static void loadUrlCalled(WebView webView) {
        Instrumentation.record("loadUrl on " + describe(webView));
    }

    public static void onPageFinishedCalled(WebViewClient client, WebView webView, String url) {
        Instrumentation.record("pageFinished " + url + " on " + describe(webView));
    }

    /**
     * Sets listener on view, as the view's own setOnClickListener would, and reports its clicks.
     */
    public static void setOnClickListenerCalled(View view, View.OnClickListener listener) {
        if (listener == null) {
            view.setOnClickListener(null);
            return;
        }
        view.setOnClickListener(v -> {
            Instrumentation.record("click on " + describe(v));
            listener.onClick(v);
        });
    }

    private static String describe(View view) {
        if (view == null) {
            return "null";
        }
        return view.getClass().getSimpleName() + (view.getId() != View.NO_ID ? "#" + view.getId() : "");
    }
}
