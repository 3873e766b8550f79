/*
 * Application subclass that starts APIGuard when the process is created, picks its environment
 * from the configured root URI, and serves as APIGuard's callback. Initialization failures are
 * sent through C2LogClient to the mobile-api/checkpoint path under that root URI, with Firebase
 * hooks passed as its two callbacks. It also holds a process-wide flag recording that the
 * bio-login activity has been launched.
 */
package alneria.autoownersmobile;

import android.app.Application;

import alneria.autoownersmobile.client.C2LogClient;
import alneria.autoownersmobile.global.GlobalVariables;

import com.alneria.autoownersmobile.R;
import com.apiguard3.APIGuard;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.security.cert.Certificate;
import java.util.List;

public class App extends Application implements APIGuard.InitializationCallback {
    /**
     * Lives as long as the Application instance, so its value carries across activities in the
     * same process.
     */
    private boolean hasBioLoginActivityLaunched = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // Passes this App as the callback, so APIGuard's initialization results arrive in
        // onInitializationSuccess and onInitializationFailure below.
        initApiGuard(this);
    }

    public void initApiGuard(APIGuard.Callback callback) {
        APIGuard.getSharedInstance().initialize(this, callback, R.raw.alneria_mobile_2_0_default_android_enc, getEnvironmentCode());
    }

    @Override
    public void onInitializationSuccess() {}

    @Override
    public void onInitializationFailure(String error) {
        C2LogClient c2LogClient = new C2LogClient(this);

        // The first lambda logs an apiguard_init_failure analytics event; the second adds the
        // throwable's text to the Crashlytics log.
        c2LogClient.logError("Error initializing APIGuard: " + error,
                GlobalVariables.getRootUri(App.this) + "mobile-api/checkpoint",
                s -> FirebaseAnalytics.getInstance(App.this).logEvent("apiguard_init_failure", null),
                t -> FirebaseCrashlytics.getInstance().log("Android APIGuard init failure :: " + t.toString()));
    }


    // Maps the configured root URI to the APIGuard environment code.
    private String getEnvironmentCode() {
        String rootUri = GlobalVariables.getRootUri(App.this);

        // Matching is by exact string, so a root URI that differs even by a trailing slash falls
        // to the default branch.
        switch (rootUri) {
            case "https://customercenter-user.example/cp/":
                return "customercenter-user";
            case "https://customercenter-test.example/cp/":
                return "customercenter-test";
            default:
                return "";
        }
    }

    @Override
    public void checkCertificates(List<Certificate> serverCertificates, String url) throws IOException { }

    public boolean hasBioLoginActivityLaunched() {
        return hasBioLoginActivityLaunched;
    }

    public void setBioLoginActivityLaunched() {
        // One-way: no method sets it back to false, so once launched it stays true for the rest of
        // the process.
        this.hasBioLoginActivityLaunched = true;
    }

    @Override
    public void log(String logStatement) {}
}
