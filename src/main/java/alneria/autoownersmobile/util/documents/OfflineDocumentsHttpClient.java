package alneria.autoownersmobile.util.documents;

import android.content.Context;

import alneria.autoownersmobile.global.GlobalVariables;
import alneria.autoownersmobile.util.JWTAuthenticationService;
import alneria.autoownersmobile.util.RequestQueueSingleton;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

/**
 * <p>Miscellaneous utility class which handles requesting Offline Documents from the server
 * and persisting the returned response.
 * </p>
 * Behaviors:
 * <ul>
 *     <li>Exposes a public static method which initiates an HttpRequest to the server.</li>
 * </ul>
 */
public class OfflineDocumentsHttpClient {

    /**
     * This method initiates an HTTP GET to the server for all documents for offline usage.
     * Upon a successful response, the response {@link String} is stored via {@link OfflineDocsJsonUtil}.
     * A 401 response triggers a request for a new token.
     */
    public static void getOfflineDocuments(final Context appContext) {
        String rootUri = GlobalVariables.getRootUri(appContext);
        final String OFFLINE_DOCS_URI = rootUri + "v2/mobile-api/offline-documents";
        final OfflineDocsJsonUtil offlineDocsJsonUtil = new OfflineDocsJsonUtil();

        // With this constructor Volley sends a GET. The response body is handed over as text
        // without any parsing here.
        StringRequest stringRequest = new StringRequest(OFFLINE_DOCS_URI,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Replaces all stored offline documents with this response.
                        offlineDocsJsonUtil.storeDocsJson(response, appContext);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only a 401 triggers a token refresh; other errors leave the stored documents
                // unchanged. This request is not sent again here after the new token.
                if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    JWTAuthenticationService jwtAuthenticationService = new JWTAuthenticationService();
                    jwtAuthenticationService.getNewToken(appContext);
                }
            }
        }) {

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {
                // Headers are built when the request is sent, so the token current at that moment
                // is used.
                return JWTAuthenticationService.getHeaders(appContext);            }
        };

        // 10 second timeout with 0 retries. The backoff multiplier of 1.0 has no effect without
        // retries.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
        RequestQueueSingleton.getInstance(appContext).addToRequestQueue(stringRequest);
    }
}
