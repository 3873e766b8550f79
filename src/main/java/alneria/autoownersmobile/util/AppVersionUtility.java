package alneria.autoownersmobile.util;

import alneria.autoownersmobile.activity.BioLoginActivity;
import alneria.autoownersmobile.global.GlobalVariables;

import com.alneria.autoownersmobile.BuildConfig;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple utility class for checking the app version
 */
public class AppVersionUtility {

    /**
     * Created on the first getVersion call and reused afterwards.
     */
    private RequestQueue queue = null;
    private final String REQUIRED_VERSION_API_URL = "mobile-api/required-version";

    /**
     * Set by cancelRequest so that a response already on its way cannot prompt for an update. It
     * is cleared by each new getVersion call and after each handled response.
     */
    private Boolean cancelled = false;

    private final String VERSION_TAG = "VERSION";

    /**
     * Calls the version endpoint to determine the minimum app version required by the server
     *
     * @param bioLoginActivity the activity calling the version check method
     */
    public void getVersion(final BioLoginActivity bioLoginActivity) {
        cancelled = false;
        // If the request queue hasn't been created, then create one
        if (queue == null) {
            queue = Volley.newRequestQueue(bioLoginActivity);
        }

        // The root URI plus "mobile-api/required-version".
        final String VERSION_CHECK_URL = GlobalVariables.getRootUri(bioLoginActivity) + REQUIRED_VERSION_API_URL;

        // Request creation
        StringRequest request = new StringRequest(Request.Method.GET, VERSION_CHECK_URL,
            response -> {
                // The check runs before the flag is cleared, so a cancelled request still
                // suppresses the prompt.
                checkMinimumVersion(response, bioLoginActivity);
                cancelled = false;
        }, error -> FirebaseCrashlytics.getInstance().log("Android Version Error :: " + error.toString()));

        // The tag lets cancelRequest drop every pending version request at once.
        request.setTag(VERSION_TAG);
        // Request execution
        queue.add(request);
    }

    /**
     * Check the required version using the response from the server call
     *
     * @param response the value returned from the call
     * @param bioLoginActivity the activity that is notified when an update is required
     */
    private void checkMinimumVersion(String response, BioLoginActivity bioLoginActivity) {
        try {
            // For example, {"android":331} triggers updateRequired, while 330 or lower does not. A
            // missing or non-numeric "android" value is only logged.
            JSONObject object = new JSONObject(response);
            // If this build is lower than the minimum passed from the server, then notify the activity
            if (BuildConfig.VERSION_CODE < object.getInt("android") && !cancelled) {
                bioLoginActivity.updateRequired();
            }
        } catch (JSONException ex) {
            // Unknown response
            FirebaseCrashlytics.getInstance().log("Version JSON Error");
        }
    }

    public void cancelRequest() {
        cancelled = true;
        if(queue != null) {
            queue.cancelAll(VERSION_TAG);
        }
    }
}
