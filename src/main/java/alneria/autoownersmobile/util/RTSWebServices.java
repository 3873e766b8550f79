/*
 * Sends JWT-authenticated GET requests to several mobile-api endpoints and passes the raw response
 * strings to caller listeners, except getRtsToggle, which parses its reply and stores a boolean
 * flag in encrypted preferences. Each request overrides getHeaders to take its headers from
 * JWTAuthenticationService, uses the shared retry policy and goes on the shared queue.
 * getPolicyInfo reads the public context field, so that field must be set before calling it; the
 * other methods take a Context argument.
 */
package alneria.autoownersmobile.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import alneria.autoownersmobile.global.GlobalVariables;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RTSWebServices {

    public static final String POLICY_LOAD_ERROR  = "Policy load error :: ";

    /**
     * Read only by getPolicyInfo, which needs it assigned beforehand.
     */
    public Context context;

    public void getRtsUrl(final Context cont, String policyNumber, Response.Listener<String> listener) {
        // Keeps only digits, so a number such as AB-123 45 is sent as 12345; a null policyNumber
        // throws here.
        policyNumber = policyNumber.replaceAll("[^\\d]", "");
        String url = GlobalVariables.getRootUri(cont) + "mobile-api/honk-sdk-information?policyNumber=" + policyNumber;

        StringRequest request = new StringRequest(Request.Method.GET, url, listener,
                error -> FirebaseCrashlytics.getInstance().log(POLICY_LOAD_ERROR + error.toString())) {

            @Override
            public Map<String, String> getHeaders() {
                // Volley calls this while sending, so the token is read at send time rather than
                // when the request is queued.
                return JWTAuthenticationService.getHeaders(cont);
            }
        };

        request.setRetryPolicy(GlobalVariables.RETRY_POLICY);

        RequestQueueSingleton.getInstance(cont).addToRequestQueue(request);
    }

    /**
     * Same request as above, without the policyNumber query parameter.
     */
    public void getRtsUrl(final Context cont, Response.Listener<String> listener) {
        String url = GlobalVariables.getRootUri(cont) + "mobile-api/honk-sdk-information";

        StringRequest request = new StringRequest(Request.Method.GET, url, listener,
                error -> FirebaseCrashlytics.getInstance().log(POLICY_LOAD_ERROR + error.toString())) {

            @Override
            public Map<String, String> getHeaders() {
                return JWTAuthenticationService.getHeaders(cont);
            }
        };

        request.setRetryPolicy(GlobalVariables.RETRY_POLICY);

        RequestQueueSingleton.getInstance(cont).addToRequestQueue(request);
    }

    public void getRtsToggle(final Context cont) {

        SharedPreferences sharedPreferences = EncryptedPreferencesUtility.getEncryptedPreferences(cont);

        // The flag is set to true before the request, so it stays true if the request fails or the
        // reply cannot be parsed.
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean("RTS_TOGGLE", true);
        edit.commit();

        String url = GlobalVariables.getRootUri(cont) + "mobile-api/reveal-honk";
        StringRequest request = new StringRequest(Request.Method.GET, url, response -> {

            try {
                JSONObject jsonObject = new JSONObject(response);

                // Reuses the editor from before the request. Example: {"isHonkAvailable":false}
                // overwrites the earlier true with false; a missing key throws JSONException and
                // leaves true.
                edit.putBoolean(
                        "RTS_TOGGLE",
                        jsonObject.getBoolean("isHonkAvailable"));
                edit.commit();
            } catch ( JSONException exception ) {
                Bundle bundle = new Bundle();
                bundle.putString("JSONex", exception.getLocalizedMessage());
                FirebaseAnalytics.getInstance(cont).logEvent("RTS_JSON", bundle);
            }
        }, error -> {
        }) {

            @Override
            public Map<String, String> getHeaders() {
                return JWTAuthenticationService.getHeaders(cont);
            }
        };

        request.setRetryPolicy(GlobalVariables.RETRY_POLICY);

        RequestQueueSingleton.getInstance(cont).addToRequestQueue(request);
    }

    public void getPolicyInfo(Response.Listener<String> listener) {

        //URL
        String url = GlobalVariables.getRootUri(context) + "v2/mobile-api/quest-rts";

        //create request
        StringRequest request = new StringRequest(
                Request.Method.GET,
                url,
                listener,
                error -> FirebaseCrashlytics.getInstance().log(POLICY_LOAD_ERROR + error.toString())) {

            @Override
            public Map<String, String> getHeaders() {
                return JWTAuthenticationService.getHeaders(context);
            }
        };

        //set policy
        request.setRetryPolicy(GlobalVariables.RETRY_POLICY);

        //add to queue
        RequestQueueSingleton.getInstance(context).addToRequestQueue(request);
    }

    public void isRTSUnavailable(Context cont, Response.Listener<String> listener) {

        //URL
        String url = GlobalVariables.getRootUri(cont) + "v2/mobile-api/quest-rts/check-toggle-status";

        StringRequest request = new StringRequest(
                Request.Method.GET,
                url,
                listener,
                error -> FirebaseCrashlytics.getInstance().log("Quest status unknown")) {

            @Override
            public Map<String, String> getHeaders() {
                return JWTAuthenticationService.getHeaders(cont);
            }

            @Override
            public String getBodyContentType() {
                // Declares JSON as the body type; the request itself adds no body.
                return "application/json;";
            }
        };

        //set policy
        request.setRetryPolicy(GlobalVariables.RETRY_POLICY);

        //add to queue
        RequestQueueSingleton.getInstance(cont).addToRequestQueue(request);
    }
}
