/*
 * Stand-in for the StartApp ad SDK's banner (the SDK is served by no registry, and an ad service is
 * not rebuilt): a view that loads once attached to a window, as Ad describes, and then shows a
 * plain block; showBanner while loaded reports an impression.
 */
package com.startapp.sdk.ads.banner;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import com.startapp.sdk.adsbase.Ad;

public class Banner extends View {
    private final BannerListener listener;
    private boolean loaded;
    private String errorMessage;

    public Banner(Activity activity, BannerListener listener) {
        super(activity);
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!loaded) postDelayed(this::load, Ad.LATENCY_MILLIS);
    }

    private void load() {
        errorMessage = Ad.networkError(getContext());
        loaded = errorMessage == null;
        if (!loaded) {
            listener.onFailedToReceiveAd(this);
            return;
        }
        setBackgroundColor(Color.rgb(46, 125, 50));
        listener.onReceiveAd(this);
    }

    public void showBanner() {
        setVisibility(VISIBLE);
        if (loaded) listener.onImpression(this);
    }

    public void hideBanner() {
        setVisibility(GONE);
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
