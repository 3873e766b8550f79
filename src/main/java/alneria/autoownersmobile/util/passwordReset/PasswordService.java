/*
 * Sends the four password-reset calls to the mobile API: fetch the reset info for a key, check a
 * security answer, set a new password, and ask for a reset email. Each method builds a JSON body
 * and appends its path to the root URI from GlobalVariables. It then wraps the body in a Volley
 * POST StringRequest with overridden body and content type, applies GlobalVariables.RETRY_POLICY
 * and adds it to the RequestQueueSingleton queue. Results reach the caller only through the
 * listeners passed in. If building the body throws JSONException, the exception is recorded to
 * Crashlytics, nothing is sent and neither listener is called.
 */
package alneria.autoownersmobile.util.passwordReset;

import android.content.Context;

import alneria.autoownersmobile.global.GlobalVariables;
import alneria.autoownersmobile.util.RequestQueueSingleton;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordService {


    /**
     * Only the key is sent, and the server's reply string goes to responseListener without being
     * parsed.
     */
    public void getSecurityQuestion(Context context, Response.Listener<String> responseListener, Response.ErrorListener errorListener, String key) {
        try {
            JSONObject body = new JSONObject();
            //Add attributes to the JSON Object to be sent
            body.put("key", key);

            String urlPrefix = GlobalVariables.getRootUri(context);

            String url = urlPrefix + "mobile-api/retrieve-reset-password-info";

            //Adds in the header and body information and provides Volley with callback methods
            StringRequest resetPasswordRequest = new StringRequest(Request.Method.POST, url,
                    responseListener, errorListener) {

                // Volley calls getBody when it sends the request, and it reads the body object
                // from the enclosing method, which is complete before the request is queued.
                @Override
                public byte[] getBody() {
                    return body.toString().getBytes(StandardCharsets.UTF_8);
                }

                @Override
                public String getBodyContentType() {
                    // StringRequest otherwise reports a form-encoded content type, so this
                    // override tells the server the body is JSON.
                    return APPLICATION_JSON;
                }

            };
            // The same RETRY_POLICY is used by all four requests, so changing it changes the retry
            // behaviour of the whole reset flow.
            resetPasswordRequest.setRetryPolicy(GlobalVariables.RETRY_POLICY);
            RequestQueueSingleton.getInstance(context).addToRequestQueue(resetPasswordRequest);
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void checkSecurityAnswer(ResetObject currentReset, String answer, Response.Listener<String> responseListener, Response.ErrorListener errorListener, Context context) {
        try {
            JSONObject body = new JSONObject();
            //Add attributes to the JSON Object to be sent
            body.put("profileId", currentReset.getProfileID());
            // Profile ID and token come from the ResetObject the caller keeps between steps, so it
            // must already hold them when this is called.
            body.put("token", currentReset.getToken());
            body.put("securityAnswer", answer);

            String urlPrefix = GlobalVariables.getRootUri(context);

            // The profile ID goes both in the query string and in the body, and it is concatenated
            // as is, so it must already be URL-safe.
            String url = urlPrefix + "mobile-api/check-security-answer?profileId="+currentReset.getProfileID();

            //Adds in the header and body information and provides Volley with callback methods
            StringRequest securityAnswerRequest = new StringRequest(Request.Method.POST, url,
                    responseListener, errorListener) {

                @Override
                public byte[] getBody() {
                    return body.toString().getBytes(StandardCharsets.UTF_8);
                }

                @Override
                public String getBodyContentType() {
                    return APPLICATION_JSON;
                }

            };
            securityAnswerRequest.setRetryPolicy(GlobalVariables.RETRY_POLICY);
            RequestQueueSingleton.getInstance(context).addToRequestQueue(securityAnswerRequest);
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * A network or server error is written to the Crashlytics log and then handed to errorListener.
     */
    public void setNewPassword(ResetObject currentReset, String newPassword, Response.Listener<String> responseListener, Response.ErrorListener errorListener, Context context) {
        try {
            JSONObject body = new JSONObject();
            //Add attributes to the JSON Object to be sent
            body.put("profileId", currentReset.getProfileID());
            body.put("token", currentReset.getToken());
            // The answer stored in ResetObject is sent again, so the caller must save it there
            // before this step. With org.json, putting a null value removes the key, so an unset
            // answer leaves "securityAnswer" out of the body.
            body.put("securityAnswer", currentReset.getSecurityAnswer());
            body.put("newPassword", newPassword);

            String urlPrefix = GlobalVariables.getRootUri(context);

            String url = urlPrefix + "mobile-api/update-password?profileId="+currentReset.getProfileID();

            //Adds in the header and body information and provides Volley with callback methods
            StringRequest passwordUpdateRequest = new StringRequest(Request.Method.POST, url,
                    responseListener, error -> {
                        // The error is logged first and then forwarded, so errorListener still
                        // receives every failure of this request.
                        FirebaseCrashlytics.getInstance().log("Policy load error :: "+error.toString());
                        errorListener.onErrorResponse(error);
                    })
            {

                @Override
                public byte[] getBody() {
                    return body.toString().getBytes(StandardCharsets.UTF_8);
                }

                @Override
                public String getBodyContentType() {
                    return APPLICATION_JSON;
                }

            };
            passwordUpdateRequest.setRetryPolicy(GlobalVariables.RETRY_POLICY);
            RequestQueueSingleton.getInstance(context).addToRequestQueue(passwordUpdateRequest);
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void generateEmail(Context context, String email, Response.Listener<String> responseListener, Response.ErrorListener errorListener) {
        try {
            JSONObject body = new JSONObject();
            //Add attributes to the JSON Object to be sent
            String emailAddress = email.replaceAll("\\s+","");
            body.put("emailAddress", emailAddress);

            String urlPrefix = GlobalVariables.getRootUri(context);

            String url = urlPrefix+"mobile-api/send-reset-password-email";


            //Adds in the header and body information and provides Volley with callback methods
            StringRequest emailRequest = new StringRequest(Request.Method.POST, url,
                    responseListener, errorListener) {

                @Override
                public byte[] getBody() {
                    return body.toString().getBytes(StandardCharsets.UTF_8);
                }

                @Override
                public String getBodyContentType() {
                    return APPLICATION_JSON;
                }

            };
            emailRequest.setRetryPolicy(GlobalVariables.RETRY_POLICY);
            RequestQueueSingleton.getInstance(context).addToRequestQueue(emailRequest);
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }


    /**
     * Returned by every request's getBodyContentType in this class.
     */
    private static final String APPLICATION_JSON = "application/json;";


}
