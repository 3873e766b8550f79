package alneria.autoownersmobile.listener;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alneria.autoownersmobile.R;
import com.google.common.base.Preconditions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Custom implementation of DownloadListener for file downloads
 */
public class FileDownloadListener implements DownloadListener {

    private final AppCompatActivity activity;

    /**
     * Default constructor that accepts the activity and uses preconditions to ensure it
     * is not null at runtime
     *
     * @param activity the activity context
     */
    public FileDownloadListener(AppCompatActivity activity) {
        this.activity = Preconditions.checkNotNull(activity);
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // Below API 30 a missing permission sends the user to the permission flow and this
        // download is dropped; they must start it again once access is granted. From API 30 on, no
        // permission check is made.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R && !checkPermission()) {
            // request to use storage if SDK version is below 30
            requestPermission();
        } else {
            try {
                // Try downloading the file using the Download Manager
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setMimeType(mimetype);

                // Add cookies and user agent
                String cookies = CookieManager.getInstance().getCookie(url);
                // Passing the WebView's cookies lets files behind the signed-in session download
                // as they would in the page.
                request.addRequestHeader("cookie", cookies);
                request.addRequestHeader("User-Agent", userAgent);

                // Set required download parameters
                request.setDescription("Downloading file...");
                // The name comes from the URL, Content-Disposition and MIME type; the same guess
                // is used as the notification title and as the file name in Downloads.
                request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));

                // Try starting the download
                DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                downloadManager.enqueue(request);
                // No toast while the activity is finishing.
                if(!activity.isFinishing()) {
                    Toast.makeText(activity, "Downloading File", Toast.LENGTH_LONG).show();
                }
            } catch (IllegalStateException exception) {
                // Error downloading file. Display a message to the user informing them than an error occurred and log the problem in crashlytics
                Toast.makeText(activity, "An error occurred attempting to download file.", Toast.LENGTH_LONG).show();
                // Only IllegalStateException is caught; any other failure from the request or
                // enqueue propagates to the caller.
                FirebaseCrashlytics.getInstance().recordException(exception);
            }
        }
    }

    /**
     * Request code 1 is what the activity receives back through DialogClickListener. A previous
     * denial only gets a toast pointing to settings; otherwise an explanatory dialog is shown and
     * its OK button triggers the system prompt.
     */
    private void requestPermission() {
        // Request storage permission if not already granted
        final int REQUEST_CODE = 1;

        if(ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // User has previously denied this. Direct them to device settings
            Toast.makeText(activity, "Enable storage permissions in device settings to download documents.", Toast.LENGTH_LONG).show();
        } else if(!checkPermission()) {
            // User has never asked for this permission before. Request access
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);
            alertBuilder.setTitle("Storage Permission");
            alertBuilder.setMessage("Storage permission is required in order to download documents.");
            alertBuilder.setNeutralButton("OK", new DialogClickListener(activity, REQUEST_CODE));

            AlertDialog infoAlert = alertBuilder.create();
            // Showing a dialog for a finishing activity can fail, so it is only shown while the
            // activity is alive.
            if(!activity.isFinishing()) {
                infoAlert.show();
            }
        }
    }

    private boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return result == PackageManager.PERMISSION_GRANTED;
    }
}
