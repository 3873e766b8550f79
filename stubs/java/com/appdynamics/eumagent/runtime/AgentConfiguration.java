// Stand-in for the monitoring agent's configuration (com.appdynamics.eumagent.runtime), which is not available to this build.
package com.appdynamics.eumagent.runtime;

import android.content.Context;

/**
 * Settings handed to {@link Instrumentation#start}. Built with {@link #builder()}.
 */
public class AgentConfiguration {
    final String appKey;
    final Context context;

    private AgentConfiguration(String appKey, Context context) {
        this.appKey = appKey;
        this.context = context;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String appKey;
        private Context context;

        public Builder withAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder withContext(Context context) {
            this.context = context;
            return this;
        }

        /**
         * @throws IllegalArgumentException when the app key or the context is missing
         */
        public AgentConfiguration build() {
            if (appKey == null || appKey.trim().isEmpty()) {
                throw new IllegalArgumentException("app key is required");
            }
            if (context == null) {
                throw new IllegalArgumentException("context is required");
            }
            return new AgentConfiguration(appKey, context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
    }
}
