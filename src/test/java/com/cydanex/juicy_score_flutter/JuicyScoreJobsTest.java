package com.cydanex.juicy_score_flutter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import ru.zaltelix.DartSide;
import ru.zaltelix.MainActivity;
import ru.zaltelix.Reply;
import talvitix.juicyscore.DeviceUtils;
import talvitix.juicyscore.JavaScriptInterface;
import talvitix.juicyscore.JuicyEditText;
import talvitix.juicyscore.Juicyscore;

/** Jobs J1 to J8 of the "juicy_score_flutter" channel and the scoring SDK under it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JuicyScoreJobsTest.RecordingWebView.class)
public class JuicyScoreJobsTest {

    private static final String channel = "juicy_score_flutter";
    private static final String internalUrl = "https://sdk.provider.example/internal_mb.html";

    /** Keeps every script the SDK evaluates, with its callback. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static RecordingWebView last;
        final List<String> scripts = new ArrayList<>();
        final Map<String, ValueCallback<String>> callbacks = new HashMap<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            last = this;
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            callbacks.put(script, callback);
        }
    }

    private MainActivity activity;
    private DartSide dart;

    @Before
    public void setUp() {
        DeviceUtils.domains = new String[0];
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = new DartSide(activity);
    }

    @After
    public void tearDown() {
        Juicyscore.stop();
    }

    private Reply init(Object... options) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("apiKey", "k 1");
        for (int i = 0; i < options.length; i += 2) arguments.put((String) options[i], options[i + 1]);
        return dart.call(channel, "init", arguments);
    }

    private static RecordingWebView page() {
        return RecordingWebView.last;
    }

    private static List<String> scripts() {
        return page().scripts;
    }

    /** The page reports it is ready, then gives sid for getSessionId. */
    private void pageReady(String sid) {
        pageReports("{\"type\":\"init\"}");
        page().callbacks.get("(function(w){return w.getSessionId();})(window);").onReceiveValue("\"" + sid + "\"");
    }

    private void pageReports(String json) {
        ((JavaScriptInterface) page().getJavascriptInterface("android")).callback(json);
        ShadowLooper.idleMainLooper();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private List<String> received() {
        List<String> methods = new ArrayList<>();
        for (MethodCall call : dart.received(channel)) methods.add(call.method);
        return methods;
    }

    private static byte[] read(InputStream in) throws Exception {
        return in.readAllBytes();
    }

    @Test
    public void initLoadsTheBaseUrlBuiltFromTheOptions() {
        Reply reply = init("regionDomain", "eu", "dns", true, "debug", false);
        assertTrue(reply.getReplied());
        assertNull(reply.getErrorCode());
        assertEquals("https://sdk.provider.example/static/mb.html?applicationId=ru.zaltelix&apiKey=k+1&encryption=1"
                + "&include=dns&regionalUrl=https://eu.provider.example&exclude=fingerprint", page().getLastLoadedUrl());
        assertTrue(page().getJavascriptInterface("android") instanceof JavaScriptInterface);
        assertEquals("init", dart.call(channel, "init").getErrorCode());
    }

    @Test
    public void baseUrlGetsThePageAndForeignHostsAreBlocked() throws Exception {
        init("onDisallowedDomainRequest", true, "regionDomain", "eu");
        WebViewClient client = page().getWebViewClient();
        String baseUrl = page().getLastLoadedUrl();
        byte[] asset = read(activity.getAssets().open("juicyscore_mb.html"));
        assertArrayEquals(asset, read(client.shouldInterceptRequest(null, baseUrl).getData()));
        Files.write(new File(activity.getFilesDir(), "juicyscore_mb.html").toPath(), "copy".getBytes());
        assertEquals("copy", new String(read(client.shouldInterceptRequest(null, baseUrl).getData())));
        assertArrayEquals(asset, read(client.shouldInterceptRequest(null, internalUrl).getData()));
        assertNull(client.shouldInterceptRequest(null, "https://eu.provider.example/a.js"));

        assertEquals(0, read(client.shouldInterceptRequest(null, "https://tracker.invalid/a.js").getData()).length);
        ShadowLooper.idleMainLooper();
        assertEquals(internalUrl, page().getLastLoadedUrl());
        MethodCall call = dart.received(channel).get(0);
        assertEquals("onDisallowedDomainRequest", call.method);
        assertEquals(Map.of("url", "https://tracker.invalid/a.js"), call.arguments);
    }

    @Test
    public void domainsNotAnsweringReachDart() throws Exception {
        DeviceUtils.domains = new String[] {"scoring.invalid", "localhost"};
        init("onDomainErrors", true);
        await(() -> !dart.received(channel).isEmpty());
        MethodCall call = dart.received(channel).get(0);
        assertEquals("onDomainErrors", call.method);
        assertTrue(call.<List<String>>argument("unreachableDomains").contains("scoring.invalid"));
        assertEquals(List.of("localhost"), call.argument("localIpDomains"));
    }
}
