/*
 * Starts the Capacitor bridge activity, registering MobileAdsPlugin before super.onCreate so the
 * bridge includes it.
 */
package com.sydalor.games;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(MobileAdsPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
