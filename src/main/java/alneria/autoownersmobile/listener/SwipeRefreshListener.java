package alneria.autoownersmobile.listener;

import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.common.base.Preconditions;

/**
 * Simple implementation of a pull to refresh swipe listener which reloads the web view
 */
public class SwipeRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

    private WebView view;

    /**
     * Default constructor that requires a webview and ensures validation occurs at runtime
     *
     * @param view the webview that needs to be monitored
     */
    public SwipeRefreshListener(WebView view) {
        // The view must not be null because onRefresh uses it without a check.
        this.view = Preconditions.checkNotNull(view);
    }

    /**
     * Only reloads the page; this listener does not clear the refresh indicator.
     */
    @Override
    public void onRefresh() {
        // Reload the webview
        view.reload();
    }
}
