/*
 * Exposes a Capacitor plugin that shows a bottom banner and occasional full-screen ads while a
 * game result is on screen, and reports their state to the web layer. setResultVisible drives
 * everything. The first time a result becomes visible, it initializes the ad SDK, builds the
 * banner host and enlarges the WebView's bottom margin to make room; hiding the result hides the
 * banner and restores the margin. Each shown result counts a round in SharedPreferences, and
 * AdFrequency plus the SDK's readiness decide if an interstitial is shown. Status strings,
 * lastError and lastEvent are updated by the flows and SDK callbacks and read back by
 * getDiagnostics.
 */
package com.sydalor.games;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.startapp.sdk.ads.banner.Banner;
import com.startapp.sdk.ads.banner.BannerListener;
import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

/**
 * Registered under the name MobileAds, which the JavaScript side uses to call these methods.
 */
@CapacitorPlugin(name = "MobileAds")
public class MobileAdsPlugin extends Plugin {
    /**
     * Null until initializeAds runs; holds the rounds counter and the lastInterstitial timestamp.
     */
    private SharedPreferences prefs;
    /**
     * Created in initializeAds; loadInterstitial and setResultVisible rely on it being set by
     * then.
     */
    private StartAppAd interstitial;
    private Banner banner;
    private LinearLayout host;
    /**
     * Captured on the first successful showBanner so reserveSpace can add the banner height to the
     * original margin and later restore it exactly.
     */
    private ViewGroup.MarginLayoutParams webParams;
    private int originalMargin;
    private boolean initialized;
    /**
     * Set only by banner callbacks; until it is true, showBanner keeps the host invisible and
     * reserves no space.
     */
    private boolean bannerReady;
    /**
     * Prevents overlapping loadAd requests; cleared in both load callbacks.
     */
    private boolean loading;
    /**
     * Last visibility requested from JavaScript; repeated calls with the same value are ignored,
     * so each result is counted once.
     */
    private boolean resultVisible;
    /**
     * Set in handleOnDestroy so late SDK callbacks stop touching status and views.
     */
    private boolean destroyed;
    /**
     * Bottom system bar inset, added to the banner height when reserving space.
     */
    private int bottomInset;
    /**
     * These texts are returned by getDiagnostics and overwritten as the flows below progress.
     */
    private String bannerStatus = "Ainda não solicitado";
    private String interstitialStatus = "Ainda não solicitado";
    private String lastError = "";
    private String decision = "Aguardando resultado";
    private long lastEvent;

    /**
     * Substitutes a fixed text when the SDK gives no message, and stamps the event time.
     */
    private void record(String error) {
        lastError = error == null ? "Motivo não informado pelo SDK" : error;
        lastEvent = System.currentTimeMillis();
    }

    /**
     * Skips the request if destroyed, a request is pending, or an ad is already ready; called at
     * init, after an ad is hidden, and when a round finds none ready.
     */
    private void loadInterstitial() {
        if (destroyed || loading || interstitial.isReady()) return;
        loading = true;
        interstitialStatus = "Carregando";
        interstitial.loadAd(new AdEventListener() {
            @Override
            public void onReceiveAd(@NonNull Ad ad) {
                loading = false;
                // loading is cleared before the destroyed check so the flag never stays set.
                if (destroyed) return;
                interstitialStatus = "Carregado";
                lastEvent = System.currentTimeMillis();
            }
            @Override
            public void onFailedToReceiveAd(Ad ad) {
                loading = false;
                if (destroyed) return;
                interstitialStatus = "Falha no carregamento";
                record(ad.getErrorMessage());
            }
        });
    }

    @PluginMethod
    public void getDiagnostics(PluginCall call) {
        // Read on the UI thread, where setResultVisible also changes these fields.
        getActivity().runOnUiThread(() -> {
            JSObject status = new JSObject();
            status.put("version", "1.3 · compilação 10");
            status.put("mode", "Anúncios reais");
            // Before the first visible result prefs is null, so counters report zero.
            status.put("rounds", prefs == null ? 0 : prefs.getInt("rounds", 0));
            long last = prefs == null ? 0 : prefs.getLong("lastInterstitial", 0);
            // Seconds left in the 90-second gap, rounded up by using 90,999: 30,000 ms elapsed
            // gives 60,999 / 1000 = 60; 89,500 ms gives 1; 90,000 ms or more gives 0.
            status.put("waitSeconds", Math.max(0, (90_999 - (System.currentTimeMillis() - last)) / 1000));
            status.put("banner", bannerStatus);
            status.put("interstitial", interstitialStatus);
            status.put("ready", interstitial != null && interstitial.isReady());
            status.put("decision", decision);
            status.put("error", lastError);
            status.put("lastEvent", lastEvent);
            call.resolve(status);
        });
    }

    /**
     * Converts density-independent pixels to pixels; 76 dp at density 2.0 gives 152.
     */
    private int dp(int value) {
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }

    private void initializeAds() {
        // Runs once, on the first visible result, so SDK setup and the first interstitial load
        // wait until then.
        if (initialized) return;
        prefs = getContext().getSharedPreferences("sydalor-ad-frequency", Context.MODE_PRIVATE);
        StartAppSDK.setTestAdsEnabled(false);
        StartAppSDK.init(getContext(), "YOUR_STARTAPP_APP_ID", false);
        StartAppSDK.setUserConsent(getContext(), "pas", System.currentTimeMillis(), false);
        initialized = true;
        // Must exist before loadInterstitial, which calls isReady and loadAd on it.
        interstitial = new StartAppAd(getActivity());
        loadInterstitial();
    }

    @PluginMethod
    public void setResultVisible(PluginCall call) {
        // A missing visible argument counts as false, which hides the banner.
        boolean visible = call.getBoolean("visible", false);
        getActivity().runOnUiThread(() -> {
            try {
                // Ignoring repeats keeps a single result screen from counting as several rounds.
                if (visible == resultVisible) { call.resolve(); return; }
                resultVisible = visible;
                if (!visible) { hideBanner(); call.resolve(); return; }

                // Initialization comes first because showBanner's callbacks and the rounds logic
                // use prefs and interstitial.
                initializeAds();
                showBanner();

                // The counter is saved before the decision, so rounds keep growing across results
                // and restarts until a confirmed display resets it.
                int rounds = prefs.getInt("rounds", 0) + 1;
                long now = System.currentTimeMillis();
                long last = prefs.getLong("lastInterstitial", 0);
                prefs.edit().putInt("rounds", rounds).apply();
                // Checks run in order so decision names the first blocking reason: fewer than
                // three rounds, under 90 s since the last display, or no loaded ad.
                if (rounds < 3) {
                    decision = "Aguardando três partidas concluídas";
                } else if (!AdFrequency.eligible(rounds, now, last)) {
                    decision = "Intervalo de 90 segundos";
                } else if (!interstitial.isReady()) {
                    decision = "Anúncio ainda não carregado";
                    // Starts a load so a later round can show it; this round shows nothing.
                    loadInterstitial();
                } else {
                    decision = "Tentativa de exibição";
                    boolean shown = interstitial.showAd(new AdDisplayListener() {
                        @Override
                        public void adDisplayed(@NonNull Ad ad) {
                            interstitialStatus = "Exibido";
                            decision = "Exibição confirmada pelo SDK";
                            // Only a confirmed display resets rounds and starts the 90-second gap;
                            // a refused or failed show leaves the counter growing.
                            prefs.edit().putInt("rounds", 0).putLong("lastInterstitial", System.currentTimeMillis()).apply();
                            lastEvent = System.currentTimeMillis();
                        }
                        // Preloads the next interstitial once the current one is closed.
                        @Override public void adHidden(@NonNull Ad ad) { loadInterstitial(); }
                        @Override public void adNotDisplayed(@NonNull Ad ad) { interstitialStatus = "Falha na exibição"; record(ad.getErrorMessage()); }
                        @Override public void adClicked(@NonNull Ad ad) { }
                    });
                    // A false return means nothing was shown; the SDK's own error message is
                    // recorded.
                    if (!shown) {
                        decision = "SDK recusou a exibição";
                        record(interstitial.getErrorMessage());
                    }
                }
                call.resolve();
            } catch (Exception e) {
                decision = "Erro na integração";
                record(e.getClass().getSimpleName() + ": " + e.getMessage());
                hideBanner();
                call.resolve();
            }
        });
    }

    private void showBanner() {
        // Host already built: show it and reserve space only if a banner has loaded, otherwise
        // keep it invisible with no space taken.
        if (host != null) {
            host.setVisibility(bannerReady ? View.VISIBLE : View.INVISIBLE);
            if (bannerReady) banner.showBanner();
            reserveSpace(bannerReady);
            return;
        }
        ViewGroup.LayoutParams existing = getBridge().getWebView().getLayoutParams();
        // Without margin params the WebView cannot be shifted, so no banner is built and host
        // stays null, letting the next call try again.
        if (!(existing instanceof ViewGroup.MarginLayoutParams)) return;
        webParams = (ViewGroup.MarginLayoutParams) existing;
        originalMargin = webParams.bottomMargin;

        host = new LinearLayout(getActivity());
        // Starts invisible; onReceiveAd reveals it once an ad arrives.
        host.setVisibility(View.INVISIBLE);
        bannerStatus = "Carregando";
        host.setOrientation(LinearLayout.VERTICAL);
        host.setGravity(Gravity.CENTER);
        host.setBackgroundColor(Color.rgb(245, 247, 248));

        TextView label = new TextView(getActivity());
        label.setText("Publicidade");
        label.setTextSize(11);
        label.setTextColor(Color.DKGRAY);
        host.addView(label);

        banner = new Banner(getActivity(), new BannerListener() {
            @Override public void onClick(View view) { }
            // A failed load marks the banner not ready and hides the host, giving back the
            // reserved space.
            @Override public void onFailedToReceiveAd(View view) { if (destroyed) return; bannerReady = false; bannerStatus = "Falha no carregamento"; record(banner.getErrorMessage()); hideBanner(); }
            @Override public void onReceiveAd(View view) {
                // Ignores loads that arrive after destroy.
                if (destroyed || host == null) return;
                bannerReady = true;
                bannerStatus = "Carregado";
                lastEvent = System.currentTimeMillis();
                // If the result was hidden while loading, the banner stays hidden.
                if (resultVisible) { host.setVisibility(View.VISIBLE); banner.showBanner(); reserveSpace(true); } else { hideBanner(); }
            }
            @Override public void onImpression(View view) { bannerStatus = "Impressão confirmada"; }
        });
        host.addView(banner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Full-width strip 76 dp tall anchored to the bottom; the same height is reserved on the
        // WebView.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(76), Gravity.BOTTOM);
        ViewCompat.setOnApplyWindowInsetsListener(host, (view, insets) -> {
            // Lifts the strip above the system bars and recomputes the WebView margin whenever
            // insets change.
            bottomInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
            params.bottomMargin = bottomInset; host.setLayoutParams(params); reserveSpace(resultVisible && host.getVisibility() == View.VISIBLE); return insets;
        });
        getActivity().addContentView(host, params);
        // Asks for insets right away so bottomInset is known before the first ad shows.
        ViewCompat.requestApplyInsets(host);
        reserveSpace(bannerReady);
    }

    private void reserveSpace(boolean visible) {
        if (webParams == null) return;
        // Example: original margin 0, density 2.0 and inset 48 px give 152 + 48 = 200 px while
        // visible, back to 0 when hidden.
        webParams.bottomMargin = originalMargin + (visible ? dp(76) + bottomInset : 0);
        getBridge().getWebView().setLayoutParams(webParams);
    }

    /**
     * Each step tolerates a banner or host not built yet; GONE is undone only by showBanner or
     * onReceiveAd.
     */
    private void hideBanner() {
        if (banner != null) banner.hideBanner();
        if (host != null) host.setVisibility(View.GONE);
        reserveSpace(false);
    }

    @Override protected void handleOnDestroy() {
        // Set first so pending SDK callbacks return early; then the margin is restored and the
        // host detached from the activity's content.
        destroyed = true;
        hideBanner();
        if (host != null && host.getParent() instanceof ViewGroup) {
            ((ViewGroup) host.getParent()).removeView(host);
        }
        host = null;
        banner = null;
        super.handleOnDestroy();
    }
}
