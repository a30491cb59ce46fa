package com.cydanex.juicy_score_flutter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.lang.reflect.Proxy;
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
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;

import ru.zaltelix.DartSide;
import ru.zaltelix.MainActivity;
import ru.zaltelix.Reply;
import talvitix.juicyscore.DeviceUtils;
import talvitix.juicyscore.JavaScriptInterface;
import talvitix.juicyscore.JuicyEditText;
import talvitix.juicyscore.Juicyscore;

/** The "juicy_score_flutter" channel and the scoring SDK under it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JuicyScoreChannelTest.RecordingWebView.class)
public class JuicyScoreChannelTest {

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

    /** Stops the SDK, then checks that the page defines every function the test saw called. */
    @After
    public void tearDown() throws Exception {
        Juicyscore.stop();
        String html = new String(activity.getAssets().open("juicyscore_mb.html").readAllBytes());
        Matcher called = Pattern.compile("(?:^|[.{; ])((?:set|get|detect)\\w+)\\(", Pattern.MULTILINE)
                .matcher(String.join("\n", scripts()));
        while (called.find()) {
            assertTrue(called.group(1), Pattern.compile("\\b" + called.group(1) + "\\b").matcher(html).find());
        }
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
        page().getWebViewClient().onPageFinished(null, page().getLastLoadedUrl());
        pageReports("{\"type\":\"init\"}");
        page().callbacks.get("(function(w){return w.getSessionId();})(window);").onReceiveValue("\"" + sid + "\"");
    }

    private void pageReports(String json) {
        ((JavaScriptInterface) page().getJavascriptInterface("android")).callback(json);
        ShadowLooper.idleMainLooper();
    }

    /** Waits up to a minute: name lookups can take seconds where the resolver does not answer. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 6000; i++) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail();
    }

    private List<String> received() {
        List<String> methods = new ArrayList<>();
        for (MethodCall call : dart.received(channel)) methods.add(call.method);
        return methods;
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
        byte[] asset = activity.getAssets().open("juicyscore_mb.html").readAllBytes();
        assertArrayEquals(asset, client.shouldInterceptRequest(null, baseUrl).getData().readAllBytes());
        Files.write(new File(activity.getFilesDir(), "juicyscore_mb.html").toPath(), "copy".getBytes());
        assertEquals("copy", new String(client.shouldInterceptRequest(null, baseUrl).getData().readAllBytes()));
        assertArrayEquals(asset, client.shouldInterceptRequest(null, internalUrl).getData().readAllBytes());
        assertNull(client.shouldInterceptRequest(null, "https://eu.provider.example/a.js"));

        assertEquals(0, client.shouldInterceptRequest(null, "https://tracker.invalid/a.js").getData().readAllBytes().length);
        ShadowLooper.idleMainLooper();
        assertEquals(internalUrl, page().getLastLoadedUrl());
        MethodCall call = dart.received(channel).get(0);
        assertEquals("onDisallowedDomainRequest", call.method);
        assertEquals(Map.of("url", "https://tracker.invalid/a.js"), call.arguments);

        String lookalike = "https://provider.example.tracker.invalid/a.js";
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(lookalike));
        assertEquals(0, client.shouldInterceptRequest(null, request).getData().readAllBytes().length);
        assertEquals(0, client.shouldInterceptRequest(null, lookalike).getData().readAllBytes().length);
    }

    @Test
    public void unreachableDomainReachesDartWithTheLocalOnes() throws Exception {
        DeviceUtils.domains = new String[] {"localhost", "scoring.invalid"};
        init("onDomainErrors", true);
        await(() -> dart.received(channel).size() == 1);
        MethodCall call = dart.received(channel).get(0);
        assertEquals("onDomainErrors", call.method);
        assertEquals(Map.of("unreachableDomains", List.of("scoring.invalid"), "localIpDomains", List.of("localhost")),
                call.arguments);
    }

    @Test
    public void pageCallbackSendsDeviceDataAndTheSessionIdBecomesTheToken() throws Exception {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.BOOT_COUNT, 3);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        activity.getSystemService(BluetoothManager.class).getAdapter().setName("ab");
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50));
        new File(Environment.getExternalStorageDirectory(), "it's").mkdirs();
        shadowOf(activity.getPackageManager()).setInstallSourceInfo("ru.zaltelix", "com.android.vending", "com.android.vending");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("my 'net");
        shadowOf(wifi).setRssi(-60);
        shadowOf(activity.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2621440, 1048576, 786432);
        BatteryManager battery = activity.getSystemService(BatteryManager.class);
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE, -150000);
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -320000);

        init("hostName", true, "onInitComplete", true);
        pageReady("s1");
        assertEquals(List.of("onInitComplete"), received());
        assertEquals("s1", dart.call(channel, "getToken").getValue());

        for (ConnectivityManager.NetworkCallback callback
                : shadowOf(activity.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        activity.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
        await(() -> scripts().contains("setFoldersList('it\\u0027s')")
                && scripts().stream().anyMatch(s -> s.startsWith("(function(w){return w.setTxNetworkStatistic(")));
        assertTrue(scripts().containsAll(Arrays.asList("window.getSavedDataId(1)", "setMobileSdkVersion('android-15.6')",
                "setDeviceId('a1b2')", "setHostName('631fdcad4f1d3ef1cd5defeb7c9bbf1abd6ed3d1f2b6bdd9bcfc3986a2e87628')",
                "setRooted(0)", "setVirtual(0)", "setNonOfApp(0)", "setStorePackageId('com.android.vending')",
                "setApplicationName('ru.zaltelix')", "setBattery(1, 50)", "setNetworkInfo('cellular')",
                "setActiveCalls('0')", "setConnectivityBluetooth(false)", "setBootCount(3)", "setDisplayStates('1')",
                "setConnectivityCellular(true,0)", "setConnectivityWifi(\"my 'net\", 4)", "getAllSpace('10240')",
                "getFreeSpace('3072')", "setBatteryCurrentAverage('-150000')", "setBatteryCurrentNow('-320000')")));
        for (String prefix : List.of("setMobileStatistic(", "setWifiStatistic(", "setUptime(", "setBootTime(")) {
            assertTrue(prefix, scripts().stream().anyMatch(s -> s.startsWith(prefix)));
        }
    }

    @Test
    public void sessionIdReportedByThePageBecomesTheToken() {
        init("onInitComplete", true);
        Juicyscore.setOfflineToken("s2");
        pageReports("{\"type\":\"sid\",\"value\":\"s2\"}");
        assertEquals(List.of("onInitComplete"), received());
        assertEquals("s2", dart.call(channel, "getToken").getValue());
    }

    @Test
    public void secondInitStopsTheMonitorsOfTheFirst() {
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        init();
        pageReady("s1");
        int callbacks = shadowOf(connectivity).getNetworkCallbacks().size();
        int receivers = shadowOf(activity.getApplication()).getRegisteredReceivers().size();
        init();
        pageReady("s2");
        assertEquals(callbacks, shadowOf(connectivity).getNetworkCallbacks().size());
        assertEquals(receivers, shadowOf(activity.getApplication()).getRegisteredReceivers().size());
    }

    @Test
    public void queriesAnswerFromTheSdk() {
        init();
        pageReady("s1");
        page().callbacks.get("(function(w){return w.jslabApi.getVersion();})(window);").onReceiveValue("1");
        pageReports("{\"type\":\"savedDataId\",\"value\":\"d1\"}");
        Map.of("getToken", "s1", "getSavedDataId", "d1", "isWebError", false, "getVersionCode", 156,
                "getJuicyScoreVersion", "15.6|1", "getJsVersion", "1").forEach(
                (method, value) -> assertEquals(method, value, dart.call(channel, method).getValue()));
        Reply tokenPj = dart.call(channel, "getTokenPj");
        assertTrue(tokenPj.getReplied() && tokenPj.getValue() == null && tokenPj.getErrorCode() == null);
        pageReports("{\"type\":\"init\",\"error\":\"load failed\"}");
        assertEquals(true, dart.call(channel, "isWebError").getValue());
    }

    @Test
    public void behaviourEventsReachThePageOnceThereIsAToken() {
        init();
        dart.call(channel, "onSingleClick");
        dart.call(channel, "setReadTime", Map.of("time", 5));
        assertFalse(scripts().contains("setSingleClick()") || scripts().contains("setReadTime(5)"));
        pageReady("s1");
        dart.call(channel, "setReadTime", Map.of("time", 5));
        dart.call(channel, "setMouseSpeed", Map.of("distance", 3, "time", 4));
        dart.call(channel, "setScrollDistance", Map.of("distance", 6, "time", 7));
        dart.call(channel, "setButtonDispersion", Map.of("deltaX", 1, "deltaY", 2));
        dart.call(channel, "setQuarters", Map.of("leftSide", false, "upperSide", true));
        dart.call(channel, "setTouchRadius", Map.of("radius", 0.5));
        for (String event : List.of("onSingleClick", "onDoubleClick", "onContextMenu", "onMinimizeApp")) {
            dart.call(channel, event);
        }
        assertTrue(scripts().containsAll(Arrays.asList("setReadTime(5)", "setMouseSpeed(3, 4)", "setScrollDistance(6, 7)",
                "setButtonDispersion(1, 2)", "setQuarters('0|1|0|0')",
                "setTouchRadius(" + activity.getResources().getDisplayMetrics().widthPixels * 0.5f + ")",
                "setSingleClick()", "setDoubleClick()", "setContextMenu()", "setLeavePage()")));
        assertEquals("setReadTime", dart.call(channel, "setReadTime", Map.of("time", 5L)).getErrorCode());
    }

    @Test
    public void locationFromTheChosenProviderReachesThePageOncePermitted() {
        PackageInfo mockApp = new PackageInfo();
        mockApp.packageName = "com.example.fakegps";
        mockApp.requestedPermissions = new String[] {"android.permission.ACCESS_MOCK_LOCATION"};
        shadowOf(activity.getPackageManager()).installPackage(mockApp);
        init();
        pageReady("s1");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(55.7512);
        location.setLongitude(37.6184);
        location.setAccuracy(10);
        ShadowLocationManager locationManager = shadowOf(activity.getSystemService(LocationManager.class));
        String setLoc = "window.setLoc('55.75', '37.62', '10');";
        locationManager.simulateLocation(location);
        ShadowLooper.idleMainLooper();
        assertFalse(scripts().contains(setLoc));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        locationManager.simulateLocation(location);
        ShadowLooper.idleMainLooper();
        assertTrue(scripts().containsAll(Arrays.asList(setLoc, "window.setFakeGeo(1);")));
    }

    @Test
    public void copyCutPasteReachThePageWhileThePeriodicTaskRuns() {
        JuicyEditText field = new JuicyEditText(activity);
        field.setText("abc");
        field.setSelection(0, 2);
        activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "x"));
        Juicyscore.Builder.with(activity).collectCopyCutPasteEventsWith(field).init();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        RecordingWebView page = page();
        field.onTextContextMenuItem(android.R.id.copy);
        field.onTextContextMenuItem(android.R.id.cut);
        field.onTextContextMenuItem(android.R.id.paste);
        assertEquals(List.of("detectCopy()", "detectCut()", "detectPaste()"), page.scripts);

        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        assertTrue(page.wasDestroyCalled());
        field.onTextContextMenuItem(android.R.id.paste);
        assertEquals("(function(w){return w.jslabApi.stop();})(window);", page.scripts.get(page.scripts.size() - 1));
    }
}
