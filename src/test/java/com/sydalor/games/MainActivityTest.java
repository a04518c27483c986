/*
 * Drives MainActivity under Robolectric through the same androidBridge entry point the web layer
 * uses, with a fresh activity built for each test in start. The call helper posts a MobileAds
 * message as JSON, waits for the bridge's handler thread to pass it, runs the main looper, and
 * then parses the answer script the web view last evaluated. Ad loads answer after
 * Ad.LATENCY_MILLIS, one second on the main looper, so tests move the looper on two seconds with
 * waitMillis. Connectivity is switched through the shadow ConnectivityManager, and the round count
 * and last interstitial time are seeded and read directly in the shared preferences.
 */
package com.sydalor.games;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.MessageHandler;
import com.startapp.sdk.ads.banner.Banner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

/** Drives MainActivity's bridge as the web layer does; density 2.0, so 76 dp are 152 px. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class MainActivityTest {
    /**
     * Kept so that tests can drive the pause, resume and destroy lifecycle steps.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private SharedPreferences prefs;
    private ConnectivityManager connectivity;
    private NetworkInfo network;
    /**
     * Incremented before each call, so ids start at 1 and each answer can be matched to the
     * request that caused it.
     */
    private int callbackId;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        // Seeded values only steer the activity because this file name and the keys rounds and
        // lastInterstitial are the ones the activity reads.
        prefs = activity.getSharedPreferences("sydalor-ad-frequency", Context.MODE_PRIVATE);
        connectivity = activity.getSystemService(ConnectivityManager.class);
        // Captured once while still connected, so online(true) can restore this same network after
        // online(false) has cleared it.
        network = connectivity.getActiveNetworkInfo();
    }

    /** Sends a call as the web layer does and returns the bridge's answer to it. */
    private JSONObject call(String method, String options) throws Exception {
        String id = String.valueOf(++callbackId);
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"MobileAds\",\"methodName\":\"" + method
                + "\",\"options\":" + options + ",\"type\":\"message\"}");
        CountDownLatch pluginThread = new CountDownLatch(1);
        // Queued behind the posted message on the bridge's handler thread, so the countdown means
        // the plugin method has run; the ten-second bound fails the test instead of letting it
        // hang.
        activity.getBridge().execute(pluginThread::countDown);
        assertTrue(pluginThread.await(10, SECONDS));
        // Runs the work the plugin posted to the main looper, including the script that carries
        // the answer, before that script is read.
        shadowOf(getMainLooper()).idle();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script.startsWith("window.Capacitor.fromNative("));
        // Cuts the text between the first opening parenthesis and the final character, so
        // window.Capacitor.fromNative({...}) leaves {...}.
        JSONObject answer = new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
        assertEquals(id, answer.getString("callbackId"));
        // Only successful answers get through; a rejected call fails the test here.
        assertTrue(answer.getBoolean("success"));
        return answer;
    }

    private JSONObject diagnostics() throws Exception {
        return call("getDiagnostics", "{}").getJSONObject("data");
    }

    private void showResult(boolean visible) throws Exception {
        call("setResultVisible", "{\"visible\":" + visible + "}");
    }

    private void waitMillis(long millis) {
        // Advances the simulated clock and runs every task that falls due, which fires the delayed
        // ad loads without any real waiting.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void online(boolean connected) {
        // A null active network makes Ad.networkError report No network connection for every later
        // load and display.
        shadowOf(connectivity).setActiveNetworkInfo(connected ? network : null);
    }

    private LinearLayout host() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Relies on the ad host being the last child of the content view, holding a label at index
        // 0 and the Banner at index 1.
        return (LinearLayout) content.getChildAt(content.getChildCount() - 1);
    }

    private int margin() {
        // The web view's bottom margin is the space kept clear for the banner strip.
        return ((ViewGroup.MarginLayoutParams) webView.getLayoutParams()).bottomMargin;
    }

    @Test
    public void startsTheBridgeWithTheMobileAdsPlugin() throws Exception {
        JSONObject answer = call("getDiagnostics", "{}");
        System.out.println("MobileAds.getDiagnostics() answered: " + answer);
        assertEquals("1.3 · compilação 10", answer.getJSONObject("data").getString("version"));
        assertEquals(0, answer.getJSONObject("data").getInt("rounds"));
    }

    @Test
    public void firstShownResultLoadsAdsAndShowsTheBannerOnceLoaded() throws Exception {
        showResult(true);
        assertEquals(1, prefs.getInt("rounds", 0));
        JSONObject status = diagnostics();
        assertEquals("Carregando", status.getString("interstitial"));
        assertEquals("Carregando", status.getString("banner"));
        assertEquals("Aguardando três partidas concluídas", status.getString("decision"));
        LinearLayout host = host();
        assertEquals("Publicidade", ((TextView) host.getChildAt(0)).getText().toString());
        assertTrue(host.getChildAt(1) instanceof Banner);
        // Before the banner loads, the host is INVISIBLE rather than GONE, and the margin stays 0,
        // so no empty strip is kept.
        assertEquals(View.INVISIBLE, host.getVisibility());
        assertEquals(0, margin());

        waitMillis(2000);
        status = diagnostics();
        assertEquals("Carregado", status.getString("interstitial"));
        assertTrue(status.getBoolean("ready"));
        assertEquals("Impressão confirmada", status.getString("banner"));
        assertEquals(View.VISIBLE, host.getVisibility());
        // After the one-second load and its impression, the margin becomes 76 dp, which at density
        // 2.0 is 152 px.
        assertEquals(152, margin());

        // A bottom system bar lifts the strip and adds its height to the margin.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 0, 0, 48)).build();
        ViewCompat.dispatchApplyWindowInsets(host, insets);
        assertEquals(48, ((ViewGroup.MarginLayoutParams) host.getLayoutParams()).bottomMargin);
        // The 48 px inset plus the 152 px strip gives 200.
        assertEquals(200, margin());
    }

    @Test
    public void hidingTheResultRestoresTheMarginAndRepeatsCountNoRound() throws Exception {
        showResult(true);
        waitMillis(2000);
        LinearLayout host = host();
        showResult(false);
        assertEquals(View.GONE, host.getVisibility());
        assertEquals(0, margin());
        showResult(true);
        showResult(true);
        // The repeated true counts no new round: 1 from the first showing plus 1 after hiding
        // makes 2.
        assertEquals(2, prefs.getInt("rounds", 0));
        assertSame(host, host());
        assertEquals(View.VISIBLE, host.getVisibility());
        assertEquals(152, margin());
        // A call with no visible option is handled as hidden.
        call("setResultVisible", "{}");
        assertEquals(View.GONE, host.getVisibility());
        assertEquals(0, margin());
    }

    @Test
    public void interstitialWaitsForThreeRoundsAndNinetySecondsThenShows() throws Exception {
        // Rounds start at 2, so this showing is the third; a last interstitial 30 s ago still
        // falls inside the 90-second interval.
        prefs.edit().putInt("rounds", 2).putLong("lastInterstitial", System.currentTimeMillis() - 30_000).commit();
        showResult(true);
        assertEquals("Intervalo de 90 segundos", diagnostics().getString("decision"));
        waitMillis(2000);
        // Moving the last show 90 s back, with an ad loaded by the wait above, lets the next round
        // show it; rounds then reset to 0, the wait restarts at 90 and the ad is used up.
        prefs.edit().putLong("lastInterstitial", System.currentTimeMillis() - 90_000).commit();
        showResult(false);
        showResult(true);
        JSONObject status = diagnostics();
        assertEquals("Exibição confirmada pelo SDK", status.getString("decision"));
        assertEquals("Exibido", status.getString("interstitial"));
        assertEquals(0, prefs.getInt("rounds", -1));
        assertEquals(90, status.getInt("waitSeconds"));
        assertEquals(false, status.getBoolean("ready"));

        // Closing the ad preloads the next one.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(getMainLooper()).idle();
        assertEquals("Carregando", diagnostics().getString("interstitial"));
        waitMillis(2000);
        assertEquals("Carregado", diagnostics().getString("interstitial"));
    }

    @Test
    public void waitSecondsCountDownTheNinetySecondsRoundedUp() throws Exception {
        showResult(true);
        prefs.edit().putLong("lastInterstitial", System.currentTimeMillis() - 30_000).commit();
        // 90 − 30 leaves 60 seconds.
        assertEquals(60, diagnostics().getInt("waitSeconds"));
        prefs.edit().putLong("lastInterstitial", System.currentTimeMillis() - 89_200).commit();
        // The 0.8 s left rounds up to 1.
        assertEquals(1, diagnostics().getInt("waitSeconds"));
        prefs.edit().putLong("lastInterstitial", System.currentTimeMillis() - 90_000).commit();
        assertEquals(0, diagnostics().getInt("waitSeconds"));
    }

    @Test
    public void failedLoadsGiveTheSpaceBackAndALaterRoundLoadsAgain() throws Exception {
        online(false);
        showResult(true);
        waitMillis(2000);
        JSONObject status = diagnostics();
        assertEquals("Falha no carregamento", status.getString("banner"));
        assertEquals("Falha no carregamento", status.getString("interstitial"));
        // Both loads ran after one second with no network, so Ad.networkError supplied this
        // message.
        assertEquals("No network connection", status.getString("error"));
        assertEquals(View.GONE, host().getVisibility());
        assertEquals(0, margin());

        // Past three rounds, a round that finds no ad loaded starts a load.
        online(true);
        prefs.edit().putInt("rounds", 2).commit();
        showResult(false);
        showResult(true);
        status = diagnostics();
        // The third round finds no ad, because the earlier load failed, so it records that and
        // starts a fresh load.
        assertEquals("Anúncio ainda não carregado", status.getString("decision"));
        assertEquals("Carregando", status.getString("interstitial"));
    }

    @Test
    public void refusedAndFailedDisplaysKeepTheRoundsGrowing() throws Exception {
        prefs.edit().putInt("rounds", 2).commit();
        showResult(true);
        waitMillis(2000);
        showResult(false);
        // A paused activity is below RESUMED, so showAd refuses; rounds still grow from 3 to 4.
        controller.pause();
        showResult(true);
        JSONObject status = diagnostics();
        assertEquals("SDK recusou a exibição", status.getString("decision"));
        assertEquals("Activity is not in front", status.getString("error"));
        assertEquals(4, prefs.getInt("rounds", 0));

        controller.resume();
        showResult(false);
        // After resume the ad is still ready, because the refused show did not use it, so showAd
        // accepts it; the display posted afterwards then finds no network and reports
        // adNotDisplayed, and rounds reach 5.
        online(false);
        showResult(true);
        status = diagnostics();
        assertEquals("Falha na exibição", status.getString("interstitial"));
        assertEquals("No network connection", status.getString("error"));
        assertEquals(5, prefs.getInt("rounds", 0));
    }

    @Test
    public void destroyingTheBridgeRestoresTheMarginAndRemovesTheBanner() throws Exception {
        showResult(true);
        waitMillis(2000);
        LinearLayout host = host();
        controller.pause().stop().destroy();
        assertEquals(0, margin());
        assertNull(host.getParent());
    }

    @Test
    public void lateLoadsAfterDestroyTouchNoView() throws Exception {
        showResult(true);
        LinearLayout host = host();
        // The banner load is still queued at destroy time and fires during waitMillis; the
        // detached host must stay GONE with margin 0.
        controller.pause().stop().destroy();
        online(false);
        waitMillis(2000);
        assertEquals(View.GONE, host.getVisibility());
        assertEquals(0, margin());
    }

    @Test
    public void anErrorInsideSetResultVisibleIsRecordedAndTheCallResolves() throws Exception {
        // Reading a String value with getInt throws ClassCastException inside setResultVisible,
        // which the plugin must record while still resolving the call.
        prefs.edit().putString("rounds", "2").commit();
        showResult(true);
        assertEquals(View.GONE, host().getVisibility());
        assertEquals(0, margin());
        // Removed so that getDiagnostics, which also reports rounds, reads the key without the
        // same error.
        prefs.edit().remove("rounds").commit();
        JSONObject status = diagnostics();
        assertEquals("Erro na integração", status.getString("decision"));
        assertTrue(status.getString("error").startsWith("ClassCastException: "));
    }
}
