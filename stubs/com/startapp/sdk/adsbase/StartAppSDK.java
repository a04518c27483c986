/*
 * Stand-in for the StartApp ad SDK's entry point (the SDK is served by no registry, and an ad
 * service is not rebuilt). Its ads come from no account or server, so there is nothing to set up.
 */
package com.startapp.sdk.adsbase;

import android.content.Context;

public final class StartAppSDK {
    private StartAppSDK() {
    }

    public static void setTestAdsEnabled(boolean enabled) {
    }

    public static void init(Context context, String appId, boolean returnAdsEnabled) {
    }

    public static void setUserConsent(Context context, String consentType, long timestamp, boolean enabled) {
    }
}
