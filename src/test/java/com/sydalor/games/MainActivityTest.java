package com.sydalor.games;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;

/** Drives MainActivity's bridge as the web layer does. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private int callbackId;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
    }

    /** Sends a call as the web layer does and returns the bridge's answer to it. */
    private JSONObject call(String method, String options) throws Exception {
        String id = String.valueOf(++callbackId);
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"MobileAds\",\"methodName\":\"" + method
                + "\",\"options\":" + options + ",\"type\":\"message\"}");
        CountDownLatch pluginThread = new CountDownLatch(1);
        activity.getBridge().execute(pluginThread::countDown);
        assertTrue(pluginThread.await(10, SECONDS));
        shadowOf(getMainLooper()).idle();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script.startsWith("window.Capacitor.fromNative("));
        JSONObject answer = new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
        assertEquals(id, answer.getString("callbackId"));
        assertTrue(answer.getBoolean("success"));
        return answer;
    }

    @Test
    public void startsTheBridgeWithTheMobileAdsPlugin() throws Exception {
        JSONObject answer = call("getDiagnostics", "{}");
        System.out.println("MobileAds.getDiagnostics() answered: " + answer);
        assertEquals("1.3 · compilação 10", answer.getJSONObject("data").getString("version"));
        assertEquals(0, answer.getJSONObject("data").getInt("rounds"));
    }
}
