package alneria.autoownersmobile.client;

import static alneria.autoownersmobile.global.GlobalVariables.CUSTOMER_CENTER_PROD_URL;
import static alneria.autoownersmobile.global.GlobalVariables.CUSTOMER_CENTER_TEST_URL;
import static alneria.autoownersmobile.global.GlobalVariables.CUSTOMER_CENTER_USER_URL;
import static alneria.autoownersmobile.global.GlobalVariables.RENEW_TOGGLE;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import alneria.autoownersmobile.activity.offlinedocuments.OfflineDocumentsActivity;
import alneria.autoownersmobile.global.GlobalWebView;
import alneria.autoownersmobile.util.EncryptedPreferencesUtility;
import alneria.autoownersmobile.util.NetworkConnectionUtils;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.io.Resources;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.net.URL;

public class ContentWebViewClient extends WebViewClient {

    // Instance variables
    private final Context context;
    private final AppCompatActivity activity;
    private final NetworkConnectionUtils connection;
    private final SwipeRefreshLayout swipeRefreshLayout;
    private final boolean isRenewToggle;

    public ContentWebViewClient(Context context, AppCompatActivity activity, NetworkConnectionUtils connection,
            SwipeRefreshLayout swipeRefreshLayout) {
        super();

        // Set instance variables
        this.context = Preconditions.checkNotNull(context);
        this.activity = Preconditions.checkNotNull(activity);
        this.connection = Preconditions.checkNotNull(connection);
        this.swipeRefreshLayout = Preconditions.checkNotNull(swipeRefreshLayout);

        // Read the toggle from the encrypted preferences
        isRenewToggle = EncryptedPreferencesUtility.getEncryptedPreferences(this.context)
                .getBoolean(RENEW_TOGGLE, false);
    }

    public Boolean shouldPerformUrlActions(String url) {
        boolean shouldOverRide = false;
        if (url.contains(CUSTOMER_CENTER_PROD_URL) || url.contains("glassclaim") || url.contains(CUSTOMER_CENTER_USER_URL) ||
                url.contains(CUSTOMER_CENTER_TEST_URL) || url.startsWith("mailto:")) {
            if (url.startsWith("mailto:")) {
                final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No mail app is installed; the link is still kept out of the WebView.
                }
                shouldOverRide = true;
            } else {
                shouldOverRide = false;
            }
        } else {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No installed app handles the link; it is still kept out of the WebView.
            }
            shouldOverRide = true;
        }
        return shouldOverRide;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return shouldPerformUrlActions(url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return shouldPerformUrlActions(request.getUrl().toString());
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (!connection.isConnectionValid()) {
            // Stop the webview from loading any more and remove from view
            view.stopLoading();
            GlobalWebView.getInstance().removeWebView();
            // Start the offline documents activity and finish current one
            final Intent intent = new Intent(activity, OfflineDocumentsActivity.class);
            activity.startActivity(intent);
            activity.finish();
        } else {
            // Set spinner to active
            swipeRefreshLayout.setRefreshing(true);
            // Set alpha to zero so that the webpage as rendered on the page is not visible until the loader stops
            view.setAlpha(0f);
        }

        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        InstrumentationCallbacks.onPageFinishedCalled(this, view, url);
        super.onPageFinished(view, url);

        // Grab the appropriate javascript file based on the URL that was loaded
        URL inputFile;
        if (isRenewToggle) {
            inputFile = activity.getClass().getResource("/assets/commonJavascript.js");
        } else if (url.contains("login") || url.contains("password") || url.contains("enroll-policies") ||
                url.contains("validate") || url.contains("quick-access") || url.contains("update-required")) {
            inputFile = activity.getClass().getResource("/assets/loginJavascript.js");
        } else if (url.contains("payment-receipt")) {
            inputFile = activity.getClass().getResource("/assets/receiptJavascript.js");
        } else if (url.contains("special-notice")) {
            inputFile = activity.getClass().getResource("/assets/specialNoticeJavascript.js");
        } else {
            inputFile = activity.getClass().getResource("/assets/oldCommonJavascript.js");
        }
        // Try to get the file contents and execute the javascript
        try {
            final String content = Resources.toString(inputFile, Charsets.UTF_8);
            view.evaluateJavascript(content, null);
        } catch (IOException | NullPointerException e) {
            FirebaseCrashlytics.getInstance().log("Script file is null. " + e.getMessage());
        }
        // Set the spinner to inactive
        swipeRefreshLayout.setRefreshing(false);
        // Set alpha to one so that the webpage as rendered on the page becomes visible
        view.setAlpha(1f);
    }
}
