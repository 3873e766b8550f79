/*
 * Fetches login messages with a GET request and hands the raw response string to the caller's
 * listener; errors are only logged to Crashlytics.
 */
package alneria.autoownersmobile.util;

import android.content.Context;

import alneria.autoownersmobile.global.GlobalVariables;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class NotificationUtility {

    public void getNotifications(final Context cont, Response.Listener<String> listener) {
        String url = GlobalVariables.getRootUri(cont) + "mobile-api/login-messages";
        // getHeaders is not overridden, so unlike the policy requests this one carries no JWT.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    listener, error -> FirebaseCrashlytics.getInstance().log("Get Login Notifications Error :: " + error.toString()));

        //set retry policy
        stringRequest.setRetryPolicy(GlobalVariables.RETRY_POLICY);

        // Queued on the shared queue; the listener runs when Volley delivers the response.
        RequestQueueSingleton.getInstance(cont).addToRequestQueue(stringRequest);
    }
}
