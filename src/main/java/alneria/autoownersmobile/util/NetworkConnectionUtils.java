/*
 * Reports the device's connectivity through ConnectivityManager in several ways. isOnline uses the
 * older NetworkInfo API, isAlsoOnline scans every network for internet capability, and
 * isConnectionValid requires the active network to be both internet-capable and validated, logging
 * a Firebase event when there is no active network or no capabilities. The three has...Capability
 * methods return one capability flag of the active network as the string true or false, or a
 * marker string naming which lookup came back null, for diagnostics.
 */
package alneria.autoownersmobile.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class NetworkConnectionUtils {

    public Context context;
    public ConnectivityManager connectivityManager;

    public NetworkConnectionUtils(Context context) {
        this.context = context;
        // Looked up once here; the capability methods use this field, while isOnline and
        // isAlsoOnline fetch the service again.
        connectivityManager = context.getSystemService(ConnectivityManager.class);
    }

    @Deprecated
    public boolean isOnline() {
        ConnectivityManager conMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();

        // True only when an active network exists and is connected or in the process of
        // connecting.
        return conMgr != null &&
                networkInfo != null &&
                networkInfo.isConnectedOrConnecting();
    }

    public boolean isAlsoOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            // A single network with internet capability is enough, even when it is not the active
            // network or has not been validated.
            for ( Network network : cm.getAllNetworks() ) {
                if ( cm.getNetworkCapabilities(network) != null
                    && cm.getNetworkCapabilities(network).hasCapability(
                            NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                        return true;
                }
            }
        }

        return false;
    }

    public boolean isConnectionValid() {

        Network network = connectivityManager.getActiveNetwork();

        if(network != null) {
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);

            if(networkCapabilities != null) {
                // INTERNET means the network claims internet access; VALIDATED adds that the
                // system's connectivity check passed, so both are required for true.
                boolean validation = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);

                if (validation) {
                    return true;
                } else {
                    return false;
                }
            } else {
                // Missing capabilities and a missing active network log different events so the
                // two causes can be told apart.
                FirebaseAnalytics.getInstance(context).logEvent("No_Network_Capabilities", new Bundle());
                return false;
            }
        } else {
            FirebaseAnalytics.getInstance(context).logEvent("No_Active_Network", new Bundle());
            return false;
        }
    }

    public String hasNotVpnCapability() {
        Network network = connectivityManager.getActiveNetwork();

        if ( network != null ) {
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);

            if (networkCapabilities != null) {
                // Returned as a string so the two null cases can be reported distinctly; on a VPN
                // the NOT_VPN capability is absent and this gives false.
                return String.valueOf(networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN));
            } else {
                return "Null_Network_Capabilities";
            }
        } else {
            return "Null_Active_Network";
        }
    }

    public String hasInternetCapability() {
        Network network = connectivityManager.getActiveNetwork();

        if ( network != null ) {
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);

            if (networkCapabilities != null) {
                // Same lookup as above, reporting the INTERNET capability.
                return String.valueOf(networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
            } else {
                return "Null_Network_Capabilities";
            }
        } else {
            return "Null_Active_Network";
        }
    }

    public String hasValidatedCapability() {
        Network network = connectivityManager.getActiveNetwork();

        if ( network != null ) {
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);

            if (networkCapabilities != null) {
                // Same lookup, reporting whether the system has validated the active network.
                return String.valueOf(networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
            } else {
                return "Null_Network_Capabilities";
            }
        } else {
            return "Null_Active_Network";
        }
    }
}
