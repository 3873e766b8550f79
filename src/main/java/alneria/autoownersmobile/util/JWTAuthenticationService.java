/*
 * Obtains a JWT by posting the stored email and password to the login endpoint, then saves the
 * token from the response headers into encrypted preferences under JWT_TOKEN. getNewToken builds
 * the credential body and, when APIGuard is not ready, initializes it first and sends the request
 * only from the success callback; otherwise it queues the request at once. The success listener
 * reads the Authorization header and hands it to setToken, which commits it and notifies any
 * registered NewTokenCallback. The static getHeaders reads the stored token for other requests and
 * starts a fresh fetch when none is stored.
 */
package alneria.autoownersmobile.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import alneria.autoownersmobile.App;
import alneria.autoownersmobile.activity.MainActivity;
import alneria.autoownersmobile.client.C2LogClient;
import alneria.autoownersmobile.global.GlobalVariables;

import com.android.volley.Request;
import com.android.volley.Response;
import com.apiguard3.AGState;
import com.apiguard3.APIGuard;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JWTAuthenticationService {

    /**
     * Assigned by getNewToken or removeToken; setToken and the error listener read it later from
     * asynchronous callbacks, so it must be assigned on this instance before a response arrives.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Optional; setToken calls it after each successful store, passing a fixed message rather than
     * the token itself.
     */
    private NewTokenCallback newTokenCallback;

    public interface NewTokenCallback {
        void newTokenSet(String newToken);
    }

    /**
     * Get a new JWT
     **/
    public void getNewToken(Context cont) {
        String root = GlobalVariables.getRootUri(cont);
        String url = root + "mobile-api/login";
        // When this comes back null, no request is sent at all and no token will arrive.
        sharedPreferences = EncryptedPreferencesUtility.getEncryptedPreferences(cont);
        JSONObject jsonObject = new JSONObject();

        if (sharedPreferences != null) {
            try {
                jsonObject.put("username", sharedPreferences.getString("AO_EMAIL", null));
                jsonObject.put("password", sharedPreferences.getString("AO_PASS", null));
            } catch ( JSONException jsonErr ) {
                Bundle bundle = new Bundle();
                bundle.putString("failedURL", url);
                bundle.putString("FailedUSER", sharedPreferences.getString("AO_EMAIL", "unknown"));
                FirebaseAnalytics.getInstance(cont).logEvent("Token_Failure", bundle);
            }

            // If APIGuard is not ready, the login request waits for its initialization; if
            // initialization fails nothing is sent.
            if (APIGuard.getSharedInstance().getState() != AGState.APIGuardStateReady) {

                C2LogClient client = new C2LogClient(cont);

                try {
                    // Throws ClassCastException when the application context is not App, handled
                    // by the catch below.
                    App app = (App) cont.getApplicationContext();
                    app.initApiGuard(new APIGuard.InitializationCallback() {
                        @Override
                        public void onInitializationSuccess() {
                            // url and jsonObject are captured from the enclosing call, so the same
                            // credentials are posted once APIGuard is up.
                            JWTAuthenticationRequest request = new JWTAuthenticationRequest(Request.Method.POST, url, jsonObject, getListener(), getNewErrorListener(cont));
                            RequestQueueSingleton.getInstance(cont).addToRequestQueue(request);
                        }

                        @Override
                        public void onInitializationFailure(String s) {
                            // Reports the failure to the checkpoint endpoint; its response and
                            // error callbacks only log to Firebase.
                            String msg = "Error initializing APIGuard (JWTAuthCallback): " + s;
                            client.logError(msg,
                                    GlobalVariables.getRootUri(cont) + "mobile-api/checkpoint",
                                    response -> FirebaseAnalytics.getInstance(cont).logEvent("apiguard_init_failure", null),
                                    error -> FirebaseCrashlytics.getInstance().log("Android APIGuard init failure :: " + error.toString())
                            );
                        }

                        @Override
                        public void checkCertificates(List<Certificate> list, String s) throws IOException {

                        }

                        @Override
                        public void log(String s) {

                        }

                    });
                } catch ( ClassCastException classCastException ) {
                    String msg = "App Context Cast Exception (JWTAuthCallback)";
                    client.logError(msg,
                            GlobalVariables.getRootUri(cont) + "mobile-api/checkpoint",
                            response -> FirebaseAnalytics.getInstance(cont).logEvent("app_cast_exception", null),
                            error -> FirebaseCrashlytics.getInstance().log("Android App Cast Exception :: " + error.toString())
                            );
                }
            } else {
                // APIGuard is already ready, so the same request is queued immediately.
                JWTAuthenticationRequest request = new JWTAuthenticationRequest(Request.Method.POST, url, jsonObject, getListener(), getNewErrorListener(cont));
                RequestQueueSingleton.getInstance(cont).addToRequestQueue(request);
            }
        }
    }

    /**
     * Listeners
     **/

    private Response.Listener<JSONObject> getListener() {
        // Expects the response JSON to carry a headers object; without one, getJSONObject throws
        // and the response is dropped.
        return response -> {
            try {
                // Store new Token
                JSONObject obj = response.getJSONObject("headers");
                String token = obj.optString("Authorization");
                // optString gives an empty string when Authorization is absent, so the lowercase
                // key is tried next. Example: headers {"authorization":"Bearer x"} stores Bearer
                // x; if neither key exists, getString throws and nothing is stored.
                if ( token.isEmpty() ) {
                    setToken(obj.getString("Authorization".toLowerCase()));
                } else {
                    setToken(token);
                }
            }
            catch (JSONException e) {
                // A response without the token headers is ignored
            }
        };
    }

    private Response.ErrorListener getNewErrorListener(Context cont) {
        return error -> {
            try {
                // Only a MainActivity can redirect; any other context throws ClassCastException
                // and the error is just logged.
                MainActivity activity = (MainActivity) cont;

                // Only a message of exactly 500 ERROR PAGE triggers the server-error redirect,
                // which receives the stored email or the text null.
                if (error.getMessage() != null && error.getMessage().equals("500 ERROR PAGE")) {
                    activity.internalServerErrorRedirect(sharedPreferences.getString("AO_EMAIL", "null"));
                } else {
                    FirebaseCrashlytics.getInstance().log("An Error Occurred in the generic error listener");
                }
            } catch (ClassCastException ex){
                FirebaseCrashlytics.getInstance().log("An Error Occurred in the generic error listener");
            }
        };
    }

    public void setNewTokenCallback(NewTokenCallback newTokenCallback) {
        this.newTokenCallback = newTokenCallback;
    }

    /**
     * Set token
     **/
    private void setToken(String token) {
        // commit writes synchronously, so a getHeaders call right after this sees the new token.
        SharedPreferences.Editor edit = this.sharedPreferences.edit();
        edit.putString("JWT_TOKEN", token);
        edit.commit();
        if (newTokenCallback != null) {
            newTokenCallback.newTokenSet("New token has been set");
        }
    }

    /**
     * Get headers with token
     **/
    public static Map<String, String> getHeaders(Context cont) {

        //get shared preferences
        SharedPreferences sharedPreferences = EncryptedPreferencesUtility.getEncryptedPreferences(cont);

        //set up token variable
        String token = sharedPreferences != null ? sharedPreferences.getString("JWT_TOKEN", null) : null;

        //create params
        Map<String, String> params = new HashMap<>();

        //set headers
        params.put("Content-Type", "application/json; charset=UTF-8");

        //check token
        if ( token == null ) {
            // The fetch runs asynchronously and is not awaited, so this call still puts a null
            // Authorization value; later calls read the stored token.
            new JWTAuthenticationService().getNewToken(cont);
        }

        //set JWT header
        params.put("Authorization", token);

        //return headers map
        return params;
    }

    /**
     * Remove existing token
     **/
    public void removeToken(Context cont) {
        // Writing null to JWT_TOKEN makes the next getHeaders call find no token and start a new
        // login.
        sharedPreferences = EncryptedPreferencesUtility.getEncryptedPreferences(cont);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("JWT_TOKEN", null);
        edit.commit();
    }
}
