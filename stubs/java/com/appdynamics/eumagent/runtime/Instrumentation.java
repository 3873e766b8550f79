// Stand-in for the monitoring agent's entry point (com.appdynamics.eumagent.runtime), which is not available to this build.
package com.appdynamics.eumagent.runtime;

import android.util.Log;

/**
 * Starts the agent. This stand-in sends nothing over the network: once started, the events the
 * app reports through {@link InstrumentationCallbacks} are written to the log under {@link #TAG}.
 */
public class Instrumentation {
    public static final String TAG = "EumAgent";

    private static volatile AgentConfiguration configuration;

    /**
     * Starts, or restarts with a new app key. A null configuration is ignored.
     */
    public static void start(AgentConfiguration agentConfiguration) {
        if (agentConfiguration == null) {
            return;
        }
        configuration = agentConfiguration;
        record("started for " + agentConfiguration.context.getPackageName() + " with key " + agentConfiguration.appKey);
    }

    static void record(String event) {
        if (configuration != null) {
            Log.i(TAG, event);
        }
    }
}
