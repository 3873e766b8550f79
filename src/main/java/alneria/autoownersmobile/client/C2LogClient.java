/*
 * Sends error reports to a caller-supplied portal URL as JSON POST bodies, through the shared
 * request queue. logError posts a plain message and passes the outcome to the caller's own
 * listeners. logConnectionError packages a WebView load failure with the current network
 * capability flags, and records the outcome of its own post as an analytics event. Both methods
 * append the same query string to the base URL and use the shared retry policy. If the JSON cannot
 * be built, the exception goes to Crashlytics and no request is sent.
 */
package alneria.autoownersmobile.client;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;

import alneria.autoownersmobile.global.GlobalVariables;
import alneria.autoownersmobile.util.NetworkConnectionUtils;
import alneria.autoownersmobile.util.RequestQueueSingleton;

import com.alneria.autoownersmobile.BuildConfig;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class C2LogClient {

    /**
     * Analytics event name for logConnectionError's outcome. Under c2LoggingKey it stores
     * "success" or "error", and under c2LoggingResponse the server reply or the failure message.
     */
    private final String c2LoggingEvent = "Log_Conn_Error";
    private final String c2LoggingKey = "log";
    private final String c2LoggingResponse = "C2_response";
    /**
     * Used to reach the request queue singleton and the analytics instance each time a request is
     * built or answered.
     */
    private final Context context;

    public C2LogClient(Context context) {
        this.context = context;
    }

    /**
     * The caller's success listener receives the response body as a string, and the failure
     * listener receives the error.
     */
    public void logError(String message, String intelligencePortalUrl, Response.Listener<String> success,
            Response.ErrorListener failure) {
        try {
            final JSONObject body = new JSONObject();
            body.put("message", message);

            // The query string is appended directly to intelligencePortalUrl with no separator
            // added; for example, release "14" and version code 120 give
            // "?os=Android&osVersion=14&appVersion=120&level=error".
            String endpointUrl = "?os=Android";
            final String osVersion = "&osVersion=" + android.os.Build.VERSION.RELEASE;
            endpointUrl += osVersion;
            final String appVersion = "&appVersion=" + BuildConfig.VERSION_CODE;
            endpointUrl += appVersion;
            endpointUrl += "&level=error";

            // The anonymous subclass sends the JSON object as the raw POST body instead of form
            // parameters, serialising it again whenever getBody is called.
            final StringRequest request = new StringRequest(Request.Method.POST, intelligencePortalUrl + endpointUrl,
                    success, failure) {
                @Override
                public byte[] getBody() {
                    return body.toString().getBytes(StandardCharsets.UTF_8);
                }

                @Override
                public String getBodyContentType() {
                    return "application/json;";
                }
            };
            // A timeout of 5000 * 2 ms, with Volley's default retry count and backoff multiplier.
            request.setRetryPolicy(GlobalVariables.RETRY_POLICY);

            RequestQueueSingleton.getInstance(context).addToRequestQueue(request);
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void logConnectionError(WebResourceRequest request, WebResourceError error,
            String intelligencePortalUrl, NetworkConnectionUtils connectionUtils) {
        try {
            // A null or empty description becomes "Empty", so the field is always present with
            // text.
            final String errorDescription =
                    StringUtils.isEmpty(error.getDescription()) ? "Empty" : error.getDescription().toString();
            final int errorCode = error.getErrorCode();
            // A null Uri gives "Empty URI" and an empty one gives "Empty URL", so the server can
            // tell the two cases apart.
            final String requestUrl = Objects.nonNull(request.getUrl()) ?
                    StringUtils.defaultIfEmpty(request.getUrl().toString(), "Empty URL") :
                    "Empty URI";

            final JSONObject body = new JSONObject();
            body.put("error_description", errorDescription);
            body.put("error_code", errorCode);
            body.put("request_url", requestUrl);
            // The capability flags are read at the moment of logging, not at the time of the
            // failure.
            body.put("not_vpn_cap", connectionUtils.hasNotVpnCapability());
            body.put("internet_cap", connectionUtils.hasInternetCapability());
            body.put("validated_cap", connectionUtils.hasValidatedCapability());

            String endpointUrl = "?os=Android";
            final String osVersion = "&osVersion=" + android.os.Build.VERSION.RELEASE;
            endpointUrl += osVersion;
            final String appVersion = "&appVersion=" + BuildConfig.VERSION_CODE;
            endpointUrl += appVersion;
            endpointUrl += "&level=error";

            // Unlike logError, these listeners are fixed: both outcomes log the same event and
            // differ only in the "log" value.
            final StringRequest stringRequest =
                    new StringRequest(Request.Method.POST, intelligencePortalUrl + endpointUrl, response -> {
                        final Bundle parameters = new Bundle();
                        parameters.putString(c2LoggingKey, "success");
                        // An empty reply becomes "Empty success", so the parameter always carries
                        // text.
                        parameters.putString(c2LoggingResponse, StringUtils.defaultIfEmpty(response, "Empty success"));
                        FirebaseAnalytics.getInstance(context).logEvent(c2LoggingEvent, parameters);
                    }, volleyError -> {
                        final Bundle parameters = new Bundle();
                        parameters.putString(c2LoggingKey, "error");
                        // A null or empty error message becomes "Empty failure".
                        parameters.putString(c2LoggingResponse, StringUtils.defaultIfEmpty(volleyError.getMessage(), "Empty failure"));
                        FirebaseAnalytics.getInstance(context).logEvent(c2LoggingEvent, parameters);
                    }) {
                        @Override
                        public byte[] getBody() {
                            return body.toString().getBytes(StandardCharsets.UTF_8);
                        }

                        @Override
                        public String getBodyContentType() {
                            return "application/json;";
                        }
                    };
            stringRequest.setRetryPolicy(GlobalVariables.RETRY_POLICY);

            RequestQueueSingleton.getInstance(context).addToRequestQueue(stringRequest);
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
