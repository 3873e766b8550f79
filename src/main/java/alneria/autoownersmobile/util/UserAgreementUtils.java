/*
 * Records acceptance of the user agreement. acceptAgreement asks for a fresh JWT, and the token
 * callback then sends a PUT to the user-agreement endpoint, reporting the outcome to
 * BioLoginActivity.
 */
package alneria.autoownersmobile.util;

import alneria.autoownersmobile.activity.BioLoginActivity;
import alneria.autoownersmobile.global.GlobalVariables;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.Map;

public class UserAgreementUtils implements JWTAuthenticationService.NewTokenCallback {
    private final String USER_AGREE_API_URL = "v2/mobile-api/user-agreement";

    /**
     * Created on the first acceptAgreement and reused on later calls.
     */
    private RequestQueue queue = null;
    private BioLoginActivity bioLoginActivity;

    /**
     * Accept the agreement
     */
    public void acceptAgreement(BioLoginActivity bioLoginActivity) {
        this.bioLoginActivity = bioLoginActivity;
        if (queue == null) {
            queue = Volley.newRequestQueue(this.bioLoginActivity);
        }

        JWTAuthenticationService jwtAuthenticationService = new JWTAuthenticationService();
        jwtAuthenticationService.setNewTokenCallback(this);
        jwtAuthenticationService.getNewToken(this.bioLoginActivity);
    }

    /**
     * acceptAgreement must run first, since this reads the bioLoginActivity and queue set there.
     * Success moves on to login; failure reloads the login page, then shows an error dialog.
     */
    public void makeAcceptAgreementRequest() {
        String url = GlobalVariables.getRootUri(bioLoginActivity) + USER_AGREE_API_URL;
        StringRequest stringRequest = new StringRequest(Request.Method.PUT, url,
                response -> bioLoginActivity.loginAfterUserAgreement(),
                error -> {
                    bioLoginActivity.loadLoginPage();
                    bioLoginActivity.createErrorDialog();
                }) {

            @Override
            public Map<String, String> getHeaders() {
                return JWTAuthenticationService.getHeaders(bioLoginActivity.getApplicationContext());
            }

            @Override
            public String getBodyContentType() {
                return "application/json;";
            }
        };
        stringRequest.setRetryPolicy(GlobalVariables.RETRY_POLICY);
        queue.add(stringRequest);
    }

    @Override
    public void newTokenSet(String tokenResult) {
        // The token string is ignored here; the request headers come from
        // JWTAuthenticationService.getHeaders.
        makeAcceptAgreementRequest();
    }
}
