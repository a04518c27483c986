/*
 * Stand-in for the StartApp ad SDK's ad (the SDK is served by no registry, and an ad service is not
 * rebuilt). Ads here come from no network service: a request answers after LATENCY_MILLIS on the
 * main looper, and succeeds only while the device has a connected network.
 */
package com.startapp.sdk.adsbase;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Ad {
    /** How long a request to the ad network takes. */
    public static final long LATENCY_MILLIS = 1000;

    protected final Context context;
    protected String errorMessage;

    public Ad(Context context) {
        this.context = context;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /** Null while the device has a connected network, else why no ad can be had. */
    public static String networkError(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected() ? null : "No network connection";
    }
}
