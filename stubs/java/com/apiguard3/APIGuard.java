// Stand-in for the bot-defence SDK (com.apiguard3.APIGuard), which is not available to this build.
// It never opens its configuration resource; it only checks that the resource exists.
package com.apiguard3;

import android.app.Application;
import android.content.res.Resources;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs each request with a token. The token is an HMAC over the URL, the body and the last
 * challenge the server sent, keyed by a seed derived from what initialize was given.
 */
public class APIGuard {

    /** Header carrying the request token. */
    public static final String TOKEN_HEADER = "X-Guard-Token";
    /** Header the server uses to hand over a new challenge, echoed back on the next request. */
    public static final String CHALLENGE_HEADER = "X-Guard-Challenge";

    public interface Callback {
        void checkCertificates(List<Certificate> serverCertificates, String url) throws IOException;

        void log(String logStatement);
    }

    public interface InitializationCallback extends Callback {
        void onInitializationSuccess();

        void onInitializationFailure(String error);
    }

    private static final APIGuard sharedInstance = new APIGuard();

    private AGState state = AGState.APIGuardStateUninitialized;
    private byte[] seed;
    private String challenge = "";

    public static APIGuard getSharedInstance() {
        return sharedInstance;
    }

    /**
     * Checks that the configuration resource exists and derives the signing seed from the package,
     * the resource name and the environment. Tells an InitializationCallback the outcome.
     */
    public void initialize(Application application, Callback callback, int configResId, String environment) {
        String error = null;
        synchronized (this) {
            try {
                String resourceName = application.getResources().getResourceName(configResId);
                String material = application.getPackageName() + "|" + resourceName + "|" + environment;
                seed = MessageDigest.getInstance("SHA-256").digest(material.getBytes(StandardCharsets.UTF_8));
                challenge = "";
                state = AGState.APIGuardStateReady;
            } catch (Resources.NotFoundException | GeneralSecurityException e) {
                seed = null;
                state = AGState.APIGuardStateFailed;
                error = "configuration unavailable: " + e.getMessage();
            }
        }

        if (callback != null) {
            callback.log(error == null ? "initialized for environment '" + environment + "'" : error);
        }
        if (callback instanceof InitializationCallback) {
            if (error == null) {
                ((InitializationCallback) callback).onInitializationSuccess();
            } else {
                ((InitializationCallback) callback).onInitializationFailure(error);
            }
        }
    }

    public synchronized AGState getState() {
        return state;
    }

    /**
     * Headers to add to a request for url with the given body (which may be null). Empty until
     * initialize has succeeded.
     */
    public synchronized Map<String, String> getRequestHeaders(String url, byte[] body) {
        if (state != AGState.APIGuardStateReady) {
            return Collections.emptyMap();
        }

        Map<String, String> headers = new HashMap<>();
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(seed, "HmacSHA256"));
            mac.update(String.valueOf(url).getBytes(StandardCharsets.UTF_8));
            if (body != null) {
                mac.update(body);
            }
            mac.update(challenge.getBytes(StandardCharsets.UTF_8));
            headers.put(TOKEN_HEADER, toHex(mac.doFinal()));
            if (!challenge.isEmpty()) {
                headers.put(CHALLENGE_HEADER, challenge);
            }
        } catch (GeneralSecurityException e) {
            // HmacSHA256 is always present; without it the request simply goes out unsigned.
        }
        return headers;
    }

    /**
     * Keeps the challenge from a response, matching the header name in any case.
     */
    public synchronized void parseResponseHeaders(Map<String, String> headers) {
        if (headers == null) {
            return;
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (CHALLENGE_HEADER.equalsIgnoreCase(header.getKey()) && header.getValue() != null) {
                challenge = header.getValue();
            }
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
