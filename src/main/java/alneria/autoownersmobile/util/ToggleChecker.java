/*
 * Fetches a boolean flag from the reveal-safelite endpoint on a background thread once a JWT is
 * stored, and saves it in encrypted preferences under safelite. The thread checks for the token
 * every three seconds, at most three times, and sends the request only if a token was already
 * stored by another flow; otherwise it logs a NO_TOKEN event and sends nothing.
 */
package alneria.autoownersmobile.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import alneria.autoownersmobile.global.GlobalVariables;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

public class ToggleChecker {

    public void revealSafelite(final Activity activity) {
        String url = GlobalVariables.getRootUri(activity) + "mobile-api/reveal-safelite";

        Thread thread = new Thread(() -> {

            //declare variables
            StringRequest request;

            try {
                // Ends the loop as soon as a request has been queued, so at most one request is
                // sent.
                boolean requestSent = false;
                //set count
                int count = 0;

                SharedPreferences sharedPreferences = EncryptedPreferencesUtility.getEncryptedPreferences(activity.getApplicationContext());

                // wait for a token, up to three attempts
                while ((count < 3) && !requestSent) {

                    // The sleep precedes the first check, so even with a token already stored the
                    // request is delayed three seconds; the longest wait is nine seconds.
                    Thread.sleep(3000L);
                    if ( ( sharedPreferences != null ) && ( sharedPreferences.getString("JWT_TOKEN", null) != null ) ) {
                        request = new StringRequest(
                                Request.Method.GET,
                                url,
                                response -> {
                                    if (response != null) {
                                        SharedPreferences.Editor edit = sharedPreferences.edit();
                                        // parseBoolean yields true only for the text true,
                                        // ignoring case; any other body stores false.
                                        edit.putBoolean("safelite", Boolean.parseBoolean(response));
                                        edit.commit();
                                    }
                                }, error -> {
                            Bundle params = new Bundle();
                            params.putString("Error", (error.networkResponse + error.getLocalizedMessage()));
                            FirebaseAnalytics.getInstance(activity.getApplicationContext())
                                    .logEvent("SafeliteError", params);
                        }) {

                            @Override
                            public Map<String, String> getHeaders() {
                                // Headers come from the stored token at send time, which the loop
                                // has already checked is present.
                                return JWTAuthenticationService.getHeaders(activity.getApplicationContext());
                            }
                        };

                        request.setRetryPolicy(GlobalVariables.RETRY_POLICY);


                        RequestQueueSingleton.getInstance(activity).addToRequestQueue(request);
                        requestSent = true;
                    } else {
                        count++;
                    }

                    // True only after the third miss, when count reaches 3 and the loop also ends,
                    // so the event is logged once.
                    if( count > 2 ) {
                        Bundle params = new Bundle();
                        params.putString("call_name", "safelite toggle");
                        FirebaseAnalytics.getInstance(activity).logEvent("NO_TOKEN", params);
                    }
                }

            } catch (InterruptedException | IllegalStateException e) {
                Bundle params = new Bundle();
                params.putString("thread_name", "safelite toggle");
                params.putString("Exception", e.getLocalizedMessage());
                FirebaseAnalytics.getInstance(activity).logEvent("Thread_Interrupted", params);
            }
        });
        // The thread runs independently and the method returns immediately, before any request is
        // sent.
        thread.start();
    }
}
