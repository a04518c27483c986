/*
 * Stand-in for the StartApp ad SDK's interstitial (the SDK is served by no registry, and an ad
 * service is not rebuilt). A loaded ad shows as a plain full-screen dialog over the activity;
 * closing the dialog reports adHidden.
 */
package com.startapp.sdk.adsbase;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

public class StartAppAd extends Ad {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    public StartAppAd(Context context) {
        super(context);
    }

    public boolean isReady() {
        return ready;
    }

    public void loadAd(AdEventListener listener) {
        handler.postDelayed(() -> {
            errorMessage = networkError(context);
            ready = errorMessage == null;
            if (ready) listener.onReceiveAd(this); else listener.onFailedToReceiveAd(this);
        }, LATENCY_MILLIS);
    }

    /**
     * False, with an error message, when no ad is loaded or the activity is not in front; else the
     * ad is used up and displayed next on the main looper, unless the network is gone by then.
     */
    public boolean showAd(AdDisplayListener listener) {
        if (!ready) {
            errorMessage = "No ad loaded";
            return false;
        }
        if (!((LifecycleOwner) context).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            errorMessage = "Activity is not in front";
            return false;
        }
        ready = false;
        handler.post(() -> {
            errorMessage = networkError(context);
            if (errorMessage != null) {
                listener.adNotDisplayed(this);
                return;
            }
            View ad = new View(context);
            ad.setBackgroundColor(Color.rgb(106, 27, 154));
            Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(ad);
            dialog.setOnDismissListener(closed -> listener.adHidden(this));
            dialog.show();
            listener.adDisplayed(this);
        });
        return true;
    }
}
