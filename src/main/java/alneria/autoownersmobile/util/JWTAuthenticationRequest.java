/*
 * A Volley JSON request that expects a JSON array body and reshapes it into an object holding
 * "data" (the array) and "headers" (the response headers). Response headers from both successful
 * and failed calls go to the shared APIGuard instance. Outgoing requests carry the parent's
 * headers plus APIGuard's headers and a custom User-Agent.
 */
package alneria.autoownersmobile.util;

import com.alneria.autoownersmobile.BuildConfig;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.apiguard3.APIGuard;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JWT Authentication Request class
 */
public class JWTAuthenticationRequest extends JsonObjectRequest {

    public JWTAuthenticationRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        // An empty map is the fallback when there is no network response (for example on a
        // timeout), so header parsing still runs.
        Map<String, String> headers = Collections.emptyMap();

        if(volleyError.networkResponse != null && volleyError.networkResponse.headers != null) {
            headers = volleyError.networkResponse.headers;
        }

        APIGuard.getSharedInstance().parseResponseHeaders(headers);
        return super.parseNetworkError(volleyError);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            Map<String, String> headers = response.headers == null ? Collections.emptyMap() : response.headers;

            APIGuard.getSharedInstance().parseResponseHeaders(headers);

            // The charset comes from the Content-Type header, falling back to UTF-8 when none is
            // given.
            String json = new String(response.data, HttpHeaderParser.parseCharset(headers, "utf-8"));

            // A body containing this marker is reported as an error even when the HTTP status was
            // a success.
            if(json.contains("500 Error Page"))
                return Response.error(new VolleyError("500 ERROR PAGE"));
            JSONObject output = new JSONObject();
            // An empty body yields an object with only "headers"; a body that is not a JSON array
            // throws JSONException and becomes a ParseError.
            if(!json.isEmpty()) {
                JSONArray data = new JSONArray(json);
                output.put("data", data);
            }
            output.put("headers", new JSONObject(headers));
            return Response.success(output, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Copied into a new HashMap so the parent's map is not modified and the entries below can
        // be added.
        HashMap<String, String> headers = new HashMap<>(super.getHeaders());
        headers.putAll(APIGuard.getSharedInstance().getRequestHeaders(getUrl(), null));
        // The build number here is the version code that AppVersionUtility compares against. If
        // http.agent is unset or empty, the value ends with a trailing space.
        String defaultUserAgent = "ExampleInsurer/" + BuildConfig.VERSION_NAME + " (" + BuildConfig.APPLICATION_ID + "; build:" + BuildConfig.VERSION_CODE + ") "
                + StringUtils.defaultIfEmpty(System.getProperty("http.agent"), "");

        // Put last, so it replaces any User-Agent from the parent's headers or from APIGuard's.
        headers.put("User-Agent", defaultUserAgent);
        return headers;
    }
}
