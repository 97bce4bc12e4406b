/*
 * Reports whether the active network is connected, using the context passed in at construction.
 */
package com.raltatro.pro.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkChecker {
    private final Context context;

    public NetworkChecker(Context context) {
        this.context = context;
    }

    /** Whether a network is connected. */
    public boolean isConnected() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network counts as not connected.
        return info != null && info.isConnected();
    }
}
