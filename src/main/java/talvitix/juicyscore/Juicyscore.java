/*
 * Runs a hidden WebView with a scoring page and feeds it device, sensor, network, location and
 * user-interaction signals through JavaScript calls. Builder.init creates the single static
 * instance. Its constructor builds the page URL, starts location, loads the WebView and probes a
 * domain list on a background thread. Requests for the page URLs are answered from local HTML.
 * Once the page reports back through the JavaScript interface, onJavaScriptCallback fetches the
 * session id and pushes a one-time batch of readings, while monitors keep sending updates. Static
 * entry points reach the live object through the shared instance field, and stop() tears
 * everything down and clears it.
 */
package talvitix.juicyscore;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.location.Location;
import android.media.MediaDrm;
import android.net.Uri;
import android.net.http.SslError;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import talvitix.FolderListCollector;
import talvitix.VirtualDeviceChecker;
import talvitix.juicyscore.networkstatistic.NetworkDetails;
import talvitix.juicyscore.networkstatistic.TrafficMonitor;
import talvitix.juicyscore.networkstatistic.TrafficStats;
import talvitix.juicyscore.networkstatistic.TxTrafficStatsCallback;

/**
 * Holds one live collector at a time in the static instance field, and static methods and
 * callbacks go through that field, so code that runs after stop() finds it null and does nothing.
 * WebView methods must be called on the main thread. That is why work done on other threads posts
 * back through a main-looper Handler before calling evaluate.
 */
@SuppressLint("StaticFieldLeak")
public final class Juicyscore implements JavaScriptInterface.Listener {

    private static final String logTag = Juicyscore.class.getSimpleName();

    /**
     * Delays before the first and second reload attempts scheduled in onPageStarted. With two
     * entries, at most two timed reloads happen per instance: ten seconds after the first page
     * start and thirty seconds after the second.
     */
    private static final int[] retryDelaysSeconds = new int[] {10, 30};

    private final boolean debug;
    private final boolean scanPorts;
    private boolean locationEnabled = true;
    private String regionDomain = null;
    private final boolean collectGdid;
    private final boolean collectDeviceId;
    private final boolean sendHostname;
    private final boolean collectFoldersList;
    private final boolean collectAppsList;
    private boolean collectDns = false;
    private boolean collectDiskData = true;
    private boolean collectUpTime = true;
    private boolean collectBootTime = true;

    private Context context;

    /**
     * The single live object, assigned only by Builder.init after the constructor returns and
     * cleared by stop(); every static entry point checks it for null first.
     */
    private static Juicyscore instance;

    private String jsVersion;
    private WebView webView;

    /**
     * Session id in the JSON text form that evaluateJavascript returns, so it carries surrounding
     * double quotes. onSidSet adds the same quotes, which lets getToken and updateLastToken always
     * strip the first and last character.
     */
    private String sessionToken;

    private JuicyEditText copyCutPasteField;
    private List<JuicyEditText> copyCutPasteFields;

    /**
     * Last known fix. It is kept even while no token exists, so onJavaScriptCallback can send it
     * later; a latitude of 0, the default, counts as no fix there.
     */
    private double mAccuracy, mLat, mLong;

    private BatteryTimer mBatteryTimer;
    private String baseUrl = null;
    private PeriodicTask periodicTask;

    /**
     * Notified when a session id becomes available, either from getSessionId in
     * onJavaScriptCallback or from onSidSet; freeResources nulls it.
     */
    private JuicyscoreInitCompleteInterface initCompleteListener;
    private JuicyscoreOnSecurityErrorListener securityErrorListener;

    private String apiKey = null;

    private boolean jsDebug = false;
    /**
     * Static so setTouchRadius can scale radii without an instance; it is filled from the display
     * metrics at construction and stays 0,0 until then.
     */
    private static Point displaySize = new Point(0, 0);

    private static final UUID widevineUuid = new UUID(-0x121074568629b532L, -0x5c37d8232ae2de13L);

    /**
     * Never changed after initialisation in the shown code, so the page URL always carries the
     * encryption parameter.
     */
    private Boolean encryptionEnabled = true;

    /**
     * Static and shared across instances. freeResources nulls it, and onRequestPermissionsResult
     * starts it even when no instance exists.
     */
    private static LocationProvider locationProvider = null;

    private static Thread.UncaughtExceptionHandler defaultExceptionHandler;

    /**
     * Tri-state: null means mock status unknown; otherwise it holds whether the last fix was
     * judged to come from a mock source, as decided in handleLocation.
     */
    private Boolean mockLocation = null;

    private JavaScriptInterface javaScriptInterface;

    private CellularMonitor cellularMonitor = null;
    private WifiMonitor wifiMonitor = null;
    private GyroscopeSensor mGyroscopeSensor;

    /**
     * Counts page starts of the base or internal URL and indexes retryDelaysSeconds; it keeps
     * growing past the array length, after which no more timeouts are scheduled.
     */
    private int initRetryCount = 0;

    /**
     * Static, so stop() can halt it even when no instance exists; started once per
     * onJavaScriptCallback.
     */
    private static TrafficMonitor trafficMonitor = new TrafficMonitor();

    /**
     * Set to true by any load, HTTP, SSL or error-level console message and by a JavaScript
     * interface error; nothing in the shown code sets it back to false.
     */
    private boolean webError = false;

    /**
     * Static copy of the unquoted token that outlives stop(), so getToken still answers after the
     * instance is gone; only the non-saving path of Builder.init clears it.
     */
    private static String lastToken = null;

    /**
     * Runs from Builder.init before the new object is stored in instance. After copying the
     * builder settings, order matters: the JavaScript interface must exist before initWebView
     * registers it, and the location provider must be created before it is started.
     */
    private Juicyscore(Builder builder) {
        if (builder.debug)
            Log.e(logTag, "Starting Juicyscore v " + getJuicyScoreVersion());

        this.context = builder.context;
        this.debug = builder.debug;
        this.scanPorts = builder.scanPorts;
        this.locationEnabled = builder.collectGeoInfo;
        this.collectGdid = builder.collectGdid;
        this.collectDeviceId = builder.collectDeviceId;
        this.sendHostname = builder.sendHostname;
        this.collectFoldersList = builder.collectFoldersList;
        this.apiKey = builder.apiKey;
        this.jsDebug = builder.debugJs;
        this.collectDns = builder.collectDns;
        this.regionDomain = builder.regionDomain;
        this.collectDiskData = builder.collectDiskData;
        this.collectUpTime = builder.collectUpTime;
        this.collectBootTime = builder.collectBootTime;

        // Screen width and height in pixels; only the width is used later, by setTouchRadius.
        Point size = new Point();
        size.x = this.context.getResources().getDisplayMetrics().widthPixels;
        size.y = this.context.getResources().getDisplayMetrics().heightPixels;
        if (builder.debug)
            Log.e(logTag, "Display size: x: " + size.x + "y: " + size.y);
        displaySize = size;

        // Query values are URL-encoded as UTF-8, so an apiKey of "a b" is appended as "a+b".
        // Parameters appear in a fixed order, and the exact resulting string matters because
        // shouldInterceptRequest, onPageStarted and onPageFinished compare request URLs against
        // baseUrl for equality.
        try {
            StringBuilder url = new StringBuilder("https://sdk.provider.example/static/mb.html");
            url.append("?applicationId=");
            url.append(
                    URLEncoder.encode(
                            context
                                    .getApplicationContext()
                                    .getPackageName(),
                            "UTF-8"));

            if (apiKey != null) {
                url.append("&apiKey=");
                url.append(URLEncoder.encode(apiKey, "UTF-8"));
            }

            if (encryptionEnabled) {
                url.append("&encryption=");
                url.append(URLEncoder.encode("1", "UTF-8"));
            }

            if (jsDebug) {
                url.append("&debug=");
                url.append(URLEncoder.encode("1", "UTF-8"));
            }

            if (collectDns) {
                url.append("&include=");
                url.append(URLEncoder.encode("dns", "UTF-8"));
            }

            if (regionDomain != null) {
                url.append("&regionalUrl=");
                url.append("https://");
                url.append(URLEncoder.encode(regionDomain, "UTF-8"));
                url.append('.');
                url.append(URLEncoder.encode("provider.example", "UTF-8"));
            }

            url.append("&exclude=");
            url.append(URLEncoder.encode("fingerprint", "UTF-8"));

            baseUrl = url.toString();
        } catch (UnsupportedEncodingException e) {
            if (builder.debug)
                Log.e(logTag, "Encoding url exception ", e);
            baseUrl = "https://sdk.provider.example/static/mb.html";
        }

        // An explicit builder choice wins; with no choice, the apps list is collected only below
        // Android 11 (API R) and is off from Android 11 on.
        if (builder.collectAppsList != null) {
            this.collectAppsList = builder.collectAppsList;
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                this.collectAppsList = true;
            } else {
                this.collectAppsList = false;
            }
        }

        copyCutPasteField = builder.copyCutPasteField;
        copyCutPasteFields = builder.copyCutPasteFields;

        // Each field gets its own forwarder, so copy, cut and paste in those fields reach onCopy,
        // onCut and onPaste on this object until the periodic task detaches them.
        if (copyCutPasteField != null) {
            copyCutPasteField.setInternalOnCopyCutPasteListener(new CopyCutPasteForwarder(this));
        }

        if (copyCutPasteFields != null) {
            for (JuicyEditText juicyEditText : copyCutPasteFields) {
                juicyEditText.setInternalOnCopyCutPasteListener(new CopyCutPasteForwarder(this));
            }
        }

        initCompleteListener = builder.initCompleteListener;

        // Initialize security error listener with default if not set
        securityErrorListener = builder.securityErrorListener != null
            ? builder.securityErrorListener
            : new JuicyscoreOnSecurityErrorListener() {
                @Override
                public void disallowedDomainRequest(String url) {
                    // Default implementation does nothing
                }

                @Override
                public void domainErrors(List<String> unreachableDomains, List<String> localDomains) {
                    // Default implementation does nothing
                }
            };

        // Must be created before initWebView, which registers this object with the WebView under
        // the name android.
        javaScriptInterface = new JavaScriptInterface(this.context, this);

        // Only creates the provider; starting it happens just after initWebView and only when geo
        // collection is enabled.
        initLocationProvider();

        initWebView();

        // Runs only when geo collection is on and a provider was created;
        // onRequestPermissionsResult starts it again once a location permission is granted.
        if (locationEnabled && locationProvider != null)
            locationProvider.start();

        startPeriodicTask();

        // Probes every domain in DeviceUtils.domains off the main thread, because name lookup and
        // isReachable block. A domain resolving to a site-local, loopback, wildcard or link-local
        // address is recorded as local. One that fails to resolve, throws, or does not answer
        // within 2000 ms is recorded as unreachable. The listener is called only when at least one
        // domain is unreachable, so local domains alone are never reported.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> unreachableDomains = new ArrayList<>();
                List<String> localDomains = new ArrayList<>();
                for (String domain : DeviceUtils.domains) {
                    InetAddress inetAddress;
                    try {
                        inetAddress = InetAddress.getByName(domain);

                        if (inetAddress.isSiteLocalAddress() || inetAddress.isLoopbackAddress()
                                || inetAddress.isAnyLocalAddress() || inetAddress.isLinkLocalAddress()) {
                            localDomains.add(domain);
                        }

                        if (!inetAddress.isReachable(2000)) {
                            unreachableDomains.add(domain);
                        }
                    } catch (IOException ioException) {
                        unreachableDomains.add(domain);
                    }
                }

                if (unreachableDomains.size() > 0) {
                    if (securityErrorListener != null) {
                        securityErrorListener.domainErrors(unreachableDomains, localDomains);
                    }
                }
            }
        }).start();
    }

    /**
     * Rounds a count up to the next fixed bucket bound; sendUptime passes seconds. For example,
     * 300 gives 500, 1200 gives 5000 and 12000 gives 15000. Anything above 25000, and any negative
     * value since it fails every range test, gives 50000.
     */
    private int roundUpInterval(int time) {
        if (time >= 0 && time <= 500)
            return 500;

        if (time > 500 && time <= 1000)
            return 1000;

        if (time > 1000 && time <= 5000)
            return 5000;

        if (time > 5000 && time <= 10000)
            return 10000;

        if (time > 10000 && time <= 15000)
            return 15000;

        if (time > 15000 && time <= 25000)
            return 25000;

        return 50000;
    }

    /**
     * With internalHtml false, a juicyscore_mb.html in the app files directory is used if it
     * exists and opens; otherwise, and always with internalHtml true, the bundled asset of the
     * same name is used. After freeResources has cleared the context this throws IOException,
     * which the interceptors catch before falling back to default request handling.
     */
    private InputStream openHtmlStream(boolean internalHtml) throws IOException {
        if (context == null) {
            throw new IOException("Resources released");
        }

        if (!internalHtml) {
            File file = new File(context.getFilesDir(), "juicyscore_mb.html");
            if (file.exists()) {
                if (debug) Log.e(logTag, "getHtmlSteam, file found");
                try {
                    return new FileInputStream(file);
                } catch (IOException e) {
                    Log.e(logTag, "getHtmlSteam", e);
                }
            }
            if (debug) Log.e(logTag, "getHtmlSteam, file not found, using internal");
        }

        return context.getResources().getAssets().open("juicyscore_mb.html");
    }

    /**
     * isFreeze is true when called from onLocation and false from onLocationChanged; only the
     * latter stops the provider, so the first changed fix ends updates. Coordinates are stored
     * before the token check, so a fix that arrives before the session id is sent later by
     * onJavaScriptCallback.
     */
    private void handleLocation(@NonNull Location location, boolean isFreeze) {
        try {
            if (debug)
                Log.e(logTag, "LOCATION_DEBUG Called onLocationChanged " + location);
            if (location != null) {
                if (!isFreeze && locationProvider != null)
                    locationProvider.stop();

                mLat = location.getLatitude();
                mLong = location.getLongitude();
                mAccuracy = location.getAccuracy();
                // Reads the platform mock flag with the API each version offers:
                // isFromMockProvider before Android 12, isMock from Android 12 on.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
                    mockLocation = location.isFromMockProvider();
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    mockLocation = location.isMock();

                // When the platform does not mark the fix as mock, installed mock-location apps
                // decide: a null result from the detector leaves the status unknown, and any entry
                // marks it mock.
                if (mockLocation == null || mockLocation == false) {
                    if (context != null) {
                        List<String> mockApps = MockLocationDetector.findMockApps(context);
                        if (mockApps == null)
                            mockLocation = null;
                        else
                            mockLocation = mockApps.size() > 0;
                    }
                }
                // An unknown status yields an empty string, so the call becomes
                // window.setFakeGeo(); with no argument.
                String fakeGeo = mockLocation == null ? "" : (mockLocation ? "1" : "0");

                String token = getToken();

                if (token == null) {
                    if (debug)
                        Log.e(logTag, "LOCATION_DEBUG getToken() == null, ignoring data");
                    return;
                }

                List<String> functions = new ArrayList<>();

                // Locale.US keeps a dot as the decimal separator whatever the device locale.
                // Coordinates are rounded to two places and accuracy truncated to whole metres;
                // for example 55.7558, 37.6173 and 12.7 produce setLoc('55.76', '37.62', '12').
                String formattedCall = String.format(Locale.US, "window.setLoc('%.2f', '%.2f', '%d');", mLat, mLong, (int) mAccuracy);
                if (debug)
                    Log.e(logTag, "LOCATION_DEBUG sending " + formattedCall);
                functions.add(formattedCall);
                functions.add("window.setFakeGeo(" + fakeGeo + ");");
                evaluateAll(functions);
            }
        } catch (Exception e) {
            if (debug)
                Log.e(logTag, "onLocationChanged", e);
        }
    }

    /**
     * Static bridge behind the public event methods. Parameters are joined with comma and space
     * and appended as they are, so callers must pass valid JavaScript literals;
     * setButtonDispersion(3, 4) becomes setButtonDispersion(3, 4). Nothing is sent until a token
     * exists, so events before the page has delivered a session id are dropped.
     */
    private static void callJsWithArgs(String function, Iterable<String> parameters) {
        if (instance == null || instance.webView == null) return;

        String params = (parameters == null) ? "" : TextUtils.join(", ", parameters);

        String token = getToken();
        if (token == null) {
            return;
        }
        instance.webView.evaluateJavascript(function + "(" + params + ")", null);

        if (instance.debug)
            Log.d(logTag, "calling js: " + function + (!params.equals("") ? ", params: " + params : ""));
    }

    /**
     * Wraps the body in a function called with window as w, which makes a return statement legal.
     * The callback then receives the result as JSON text; a string result arrives wrapped in
     * double quotes, and an undefined or null result as the text null.
     */
    private void evaluateInWindow(String body, String logTag, ValueCallback<String> callback) {
        if (webView == null) return;
        String code = String.format("(function(w){%s})(window);", body);
        webView.evaluateJavascript(code, callback);

        if (debug)
            Log.d(Juicyscore.logTag, "calling js: " + code);
    }

    /**
     * Each entry is a separate evaluateJavascript call, issued in list order, and no results are
     * read back.
     */
    private void evaluateAll(List<String> calls) {
        if (webView == null) return;

        for (String code : calls) {
            webView.evaluateJavascript(code, null);
            if (debug)
                Log.d(Juicyscore.logTag, "calling js: " + code);
        }
    }

    private void evaluate(String call) {
        if (webView == null) return;

        webView.evaluateJavascript(call, null);
        if (debug)
            Log.d(Juicyscore.logTag, "calling js: " + call);
    }

    /**
     * Fires only while the instance's periodic task is running, so copy, cut and paste detection
     * is no longer reported once that task ends or is cancelled.
     */
    private void callJsWhenReady(String function) {
        if (instance == null || instance.webView == null || instance.periodicTask == null || !instance.periodicTask.isRunning()) return;

        String code = String.format("%s()", function);
        this.webView.evaluateJavascript(code, null);
        if (debug)
            Log.d(logTag, "calling js: " + function);
    }

    /**
     * NoClassDefFoundError is caught so that a Play services library missing at runtime reads as
     * not available, and initLocationProvider then picks the legacy provider.
     */
    public static boolean checkGooglePlayServiceAvailability(Context context) {
        try {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context, 1) == ConnectionResult.SUCCESS)
                return true;
            else
                return false;
        } catch (NoClassDefFoundError e) {
            return false;
        }
    }

    /**
     * Same as callJsWithArgs with no parameters, producing a call such as setSingleClick().
     */
    private static void callJsNoArgs(String function) {
        callJsWithArgs(function, null);
    }

    /**
     * Returns an empty string when hostname sending is off, the Bluetooth permission is missing,
     * there is no name, or anything throws. Otherwise it returns a SHA-256 hex digest of the
     * adapter name's hex form repeated several times.
     */
    private String getBluetoothNameHash() {
        if (!sendHostname) return "";
        String name;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) {
                // The adapter name needs BLUETOOTH_CONNECT on these versions
                if (PackageManager.PERMISSION_GRANTED !=
                        ActivityCompat.checkSelfPermission(this.context, Manifest.permission.BLUETOOTH_CONNECT)) {
                    return "";
                }

                BluetoothAdapter btAdapter = null;

                BluetoothManager btService = this.context.getSystemService(BluetoothManager.class);
                if (btService != null) btAdapter = btService.getAdapter();

                name = (btAdapter != null) ? btAdapter.getName() : "";
            } else
                name = android.provider.Settings.Secure.getString(this.context.getContentResolver(), "bluetooth_name");

            if (name == null || name.isEmpty()) return "";

            byte[] data = name.getBytes(StandardCharsets.UTF_8);

            // The hex name is repeated (low nibble of the last byte + 1) times before hashing
            String hexName = DeviceUtils.toHex(data);
            // For the name "ab" the last byte is 0x62, whose low four bits give 2, so the loop
            // runs for i = 0, 1 and 2 and repeats the hex text three times; the repeat count
            // ranges from 1 to 16.
            int rounds = (data[data.length - 1] & 15);
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i <= rounds; i++) {
                builder.append(hexName);
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] result = digest.digest(builder.toString().getBytes("UTF-8"));
            return DeviceUtils.toHex(result);

        } catch (Exception ignore) {}
        return "";
    }

    /**
     * Releases what the instance holds but leaves instance itself set; stop() clears it
     * afterwards. With context and webView nulled, later callbacks that test them return early,
     * and the activity, listeners and edit fields are no longer referenced.
     */
    public static void freeResources() {
        if (instance == null) return;

        if (instance.debug)
            Log.d(logTag, "Releasing resources");

        if (instance.periodicTask != null && instance.periodicTask.isRunning()) {
            instance.periodicTask.cancel();
            instance.periodicTask = null;
        }

        WebView webView = instance.webView;
        if (webView != null) {
            webView.destroy();
            instance.webView = null;
        }

        locationProvider = null;
        instance.cellularMonitor = null;
        instance.wifiMonitor = null;

        instance.context = null;
        instance.initCompleteListener = null;
        instance.copyCutPasteField = null;
        instance.copyCutPasteFields = null;
    }

    /**
     * Returns the first clip item as text, or null when there is no instance, context, clipboard
     * service, clip, item or non-empty text.
     */
    @Nullable
    private static String getClipboardText() {
        if (instance == null || instance.context == null) return null;

        ClipboardManager clipboardManager = (ClipboardManager) instance.context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager == null) return null;

        ClipData clipData = clipboardManager.getPrimaryClip();
        if (clipData == null || clipData.getItemCount() <= 0) return null;

        CharSequence clipText = clipData.getItemAt(0).getText();
        if (TextUtils.isEmpty(clipText)) return null;

        return String.valueOf(clipText);
    }

    public static String getJsVersion() {
        return instance != null ? instance.jsVersion : null;
    }

    /**
     * Joins the fixed SDK version with the page script version, giving just "15.6|" before the
     * page has answered. The script part is the raw JSON text from evaluateJavascript, so a string
     * version keeps its quotes.
     */
    public static String getJuicyScoreVersion() {
        String jsVersion = getJsVersion();
        return "15.6|" + (jsVersion == null ? "" : jsVersion);
    }

    /**
     * Delegates to the JavaScript interface; any exception there is swallowed and reported as
     * null.
     */
    @Nullable
    public static String getSavedDataId() {
        if (instance != null && instance.javaScriptInterface != null) {
            try {
                return instance.javaScriptInterface.getSavedDataId();
            } catch (Exception ignore) {}
        }
        return null;
    }

    /**
     * Strips the surrounding quotes, so a stored value of "abc" in quotes returns abc. With no
     * instance it falls back to lastToken, which survives stop().
     */
    @Nullable
    public static String getToken() {
        if (instance != null) {
            if (instance.sessionToken == null) {
                return null;
            } else {
                return instance.sessionToken.substring(1, instance.sessionToken.length() - 1);
            }
        }

        return lastToken;
    }

    /**
     * Always returns null.
     */
    @Nullable
    public static String getTokenPj() {
        return null;
    }

    public static int getVersionCode() {
        return VersionInfo.versionCode;
    }

    /**
     * Picks the Play services provider when available, otherwise the legacy one. Both report
     * through the same callback, which looks up the current instance, so a fix arriving after
     * stop() is ignored.
     */
    private void initLocationProvider() {
        if (context == null || !locationEnabled) {
            return;
        }

        LocationCallback locationCallback = new LocationCallback() {
            @Override
            public void onLocation(@NonNull Location location) {
                if (instance != null) instance.handleLocation(location, true);
            }

            @Override
            public void onLocationChanged(@NonNull Location location) {
                if (instance != null) instance.handleLocation(location, false);
            }
        };

        if (checkGooglePlayServiceAvailability(context)) {
            if (debug)
                Log.e(logTag, "Google PlayService available");
            locationProvider = new PlayLocationProvider(context, locationCallback);
        } else {
            if (debug)
                Log.e(logTag, "Google PlayService NOT available");
            locationProvider = new LegacyLocationProvider(context, locationCallback);
        }
    }

    /**
     * Registers the interface under the name android, which the script installed by onPageFinished
     * calls back through. JavaScript, DOM storage and file and content access are enabled before
     * baseUrl is loaded, and shouldInterceptRequest answers that load from local HTML.
     */
    private void initWebView() {
        if (context == null && javaScriptInterface == null) {
            return;
        }

        try {
            webView = new WebView(context);
            webView.setWebViewClient(new JuicyWebViewClient(this));
            webView.setWebChromeClient(new WebConsoleClient(this));
            WebSettings webSettings = webView.getSettings();

            webView.addJavascriptInterface(javaScriptInterface, "android");
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setAllowContentAccess(true);
            webView.getSettings().setAllowFileAccessFromFileURLs(true);
            if (debug)
                Log.d(logTag, "Initiating webView, loading html");

            webView.loadUrl(baseUrl);

        } catch (Exception exception) {
            if (debug)
                Log.e(logTag, "initView", exception);
        }
    }

    @Deprecated
    public static void init(Activity context) {
        // Kept for older callers; runs the builder with debug off.
        init(context, false, false);
    }

    @Deprecated
    public static void init(Activity context, boolean debug) {
        init(context, debug, false);
    }

    @Deprecated
    public static void init(Activity context, boolean debug, boolean iReadWhatIWrote) {
        // Passes only the debug flag on; every other option takes its builder default.
        Builder.with(context).debug(debug).init();
    }

    /**
     * Replaces the process-wide default handler with one that forwards every uncaught exception to
     * the handler installed before this call; if there was none, the exception goes no further.
     */
    public static void interceptExceptionHandler() {
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(@NonNull Thread t, @NonNull Throwable e) {
                if (defaultExceptionHandler != null)
                    defaultExceptionHandler.uncaughtException(t, e);
            }
        });
    }

    /**
     * True both when there is no instance and when the instance has recorded any load or script
     * error.
     */
    public static boolean isWebError() {
        return instance == null || instance.webError;
    }

    /**
     * Started only on Android 6 and later from onJavaScriptCallback; each connectivity change
     * calls setConnectivityCellular with the connected flag and signal level.
     */
    private void startCellularMonitor() {
        if (context == null) return;
        cellularMonitor = new CellularMonitor(context);
        cellularMonitor.setListener(new CellularMonitor.CellularListener() {
            @Override
            public void onConnectivityChanged(boolean isConnected, int signalLevel) {
                evaluate("setConnectivityCellular(" + isConnected + "," + signalLevel + ")");
            }
        });
    }

    /**
     * Wi-Fi updates are posted to the main looper before calling evaluate, because WebView calls
     * must run there; null Wi-Fi info or a released context skips the update.
     */
    private void startWifiMonitor() {
        if (context == null) return;
        wifiMonitor = new WifiMonitor(context);
        wifiMonitor.setListener(new WifiMonitor.WifiListener() {
            @Override
            public void onWifiChanged(@Nullable WifiInfo wifiInfo) {
                if (wifiInfo == null) return;
                if (context == null) return;
                WifiSignalInfo signalInfo = new WifiSignalInfo(context);
                final int level = signalInfo.getSignalLevel(wifiInfo);

                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        evaluate("setConnectivityWifi(" + signalInfo.getSsid() + ", " + level + ")");
                    }
                });
            }
        });
    }

    /**
     * Computes the wall-clock boot time in epoch seconds and truncates it to the whole hour: a
     * boot at 7325.4 seconds becomes 7325 minus 125, giving 7200. The flag is read from the static
     * instance, not from this object.
     */
    private void sendBootTime() {
        if (Juicyscore.instance == null) return;
        if (!Juicyscore.instance.collectBootTime) return;
        double seconds = (System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 1000.0;
        evaluate("setBootTime(" + ((int) seconds - (int) (seconds % 3600.0)) + ")");
    }

    /**
     * Both values are truncated to int and sent as quoted string arguments.
     */
    private void sendDiskSpace() {
        if (Juicyscore.instance == null) return;
        if (!Juicyscore.instance.collectDiskData) return;
        int total = (int) DeviceUtils.getTotalSpace();
        int free = (int) DeviceUtils.getFreeSpace();
        evaluate("getAllSpace('" + total + "')");
        evaluate("getFreeSpace('" + free + "')");
    }

    /**
     * uptimeMillis excludes deep sleep. The value in seconds is bucketed, so three hours (10800 s)
     * is sent as 15000.
     */
    private void sendUptime() {
        if (Juicyscore.instance == null) return;
        if (!Juicyscore.instance.collectUpTime) return;
        int uptime = (int) (SystemClock.uptimeMillis() / 1000L);
        uptime = roundUpInterval(uptime);
        String javascriptCall = "setUptime(" + uptime + ")";
        evaluate(javascriptCall);
    }

    /**
     * Runs on the background thread started by onJavaScriptCallback; only the evaluate is posted
     * to the main looper, and collector errors are swallowed.
     */
    private void sendFoldersList() {
        if (!collectFoldersList) return;
        try {
            FolderListCollector folderListCollector = new FolderListCollector();
            final String foldersList = folderListCollector.collect();
            if (context != null) {
                Handler handler = new Handler(context.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        evaluate("setFoldersList('" + foldersList + "')");
                    }
                });
            }
        } catch (Exception ignore) {}
    }

    @Deprecated
    public static void onConectedHandler(){}

    /**
     * Forwarded only once a token exists.
     */
    public static void onContextMenu() {
        callJsNoArgs("setContextMenu");
    }

    /**
     * Only reads the clipboard and logs the text in debug mode; nothing is sent to the page,
     * unlike onCopy(String), which calls detectCopy.
     */
    public static void onCopy() {
        String clipText = getClipboardText();
        if (clipText == null) return;

        if (!TextUtils.isEmpty(clipText) && instance != null && instance.debug) {
            Log.d(logTag, "copy: " + clipText);
        }
    }

    public static void onCut() {
        String clipText = getClipboardText();
        if (clipText == null) return;
        if (!TextUtils.isEmpty(clipText) && instance != null && instance.debug) {
            Log.d(logTag, "cut: " + clipText);
        }
    }

    public static void onHasNewFocus() {}

    public static void onKeyboardClick() {}

    @Deprecated
    public static void onLocationChangedHandler(Location location) {}

    /**
     * Tells the page the app was left; dropped before a token exists.
     */
    public static void onMinimizeApp() {
        callJsNoArgs("setLeavePage");
    }

    public static void onPaste() {
        String clipText = getClipboardText();
        if (clipText == null) return;
        if (!TextUtils.isEmpty(clipText) && instance != null && instance.debug) {
            Log.d(logTag, "paste: " + clipText);
        }
    }

    public static void onPause() {
        if (instance != null && instance.debug) {
            Log.d(logTag, "onPause called");
        }
    }

    @Deprecated
    public static void onPauseHandler() {
        onPause();
    }

    /**
     * Starts the shared location provider when coarse location, or failing that fine location, is
     * granted; the two arrays are matched by index. Runs even with no instance and returns early
     * only when an instance exists with geo collection off. Errors are logged when there is no
     * instance or debug is on.
     */
    public static void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        try {
            if (instance != null && !instance.locationEnabled) return;

            if (grantResults.length > 0 && permissions.length > 0) {
                List<String> permissionsList = Arrays.asList(permissions);
                List<Integer> grantResultsList = new ArrayList<>();
                for (int grantResult: grantResults) {
                    grantResultsList.add(grantResult);
                }

                int index = permissionsList.indexOf(Manifest.permission.ACCESS_COARSE_LOCATION);
                if (index != -1 && grantResultsList.get(index) == PackageManager.PERMISSION_GRANTED) {
                    if (locationProvider != null) {
                        locationProvider.start();
                    }
                    return;
                }

                index = permissionsList.indexOf(Manifest.permission.ACCESS_FINE_LOCATION);
                if (index != -1 && grantResultsList.get(index) == PackageManager.PERMISSION_GRANTED) {
                    if (locationProvider != null) {
                        locationProvider.start();
                    }
                }
            }

        } catch (Exception e) {
            if (instance == null || instance.debug) {
                Log.e(logTag, "onRequestPermissionsResult", e);
            }
        }
    }
    @Deprecated
    public static void onRequestPermissionsResultHandler(int requestCode, final int[] permissionStatus) {}

    public static void onSingleClick() {
        callJsNoArgs("setSingleClick");
    }

    /**
     * An empty string from BatteryInfo means no reading, and nothing is sent.
     */
    private void sendBatteryAverage() {
        if (context == null) return;
        BatteryInfo batteryInfo = new BatteryInfo();
        String current = batteryInfo.getAverage(context);
        if (current.isEmpty()) return;
        evaluate("setBatteryCurrentAverage('" + current + "')");
    }

    /**
     * The timer is built with 15 second and 1 second durations; each tick sends the instantaneous
     * battery current and skips empty readings or a released context.
     */
    private void startBatteryTimer() {
        final BatteryInfo batteryInfo = new BatteryInfo();
        BatteryTimer.Callback batteryCallback = new BatteryTimer.Callback() {
            @Override
            public void onTick() {
                if (context == null) return;
                String currentValue = batteryInfo.getCurrentNow(context);
                if (currentValue.isEmpty()) return;
                evaluate("setBatteryCurrentNow('" + currentValue + "')");
            }
        };
        mBatteryTimer = new BatteryTimer(TimeUnit.SECONDS.toMillis(15), TimeUnit.SECONDS.toMillis(1), batteryCallback);
        mBatteryTimer.start();
    }
    /**
     * BOOT_COUNT exists from Android 7; a missing setting reads as 0, which is not sent.
     */
    private void sendBootCount() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return;
        if (context == null) return;
        int bootCount = Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, 0);
        if (bootCount == 0) return;
        evaluate("setBootCount(" + bootCount + ")");
    }

    /**
     * One flag per display, 1 when its state is on and 0 otherwise, joined by a bar; a device with
     * its main display on and a second one off sends '1|0'.
     */
    private void sendDisplayStates() {
        if (context == null) return;
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        if (displayManager == null) return;

        Display[] displays = displayManager.getDisplays();
        List<String> states = new ArrayList<>();
        for (Display display: displays) {
            states.add(display.getState() == Display.STATE_ON ? "1" : "0");
        }

        if (!states.isEmpty()) {
            String jsCall = "setDisplayStates('" + TextUtils.join("|", states) + "')";
            evaluate(jsCall);
        }
    }

    /**
     * Both values are sent as numeric arguments.
     */
    public static void setButtonDispersion(int xDispersion, int yDispersion) {
        List<String> parameters = Arrays.asList(String.valueOf(xDispersion), String.valueOf(yDispersion));
        callJsWithArgs("setButtonDispersion", parameters);
    }

    public static void setDoubleClick() {
        callJsNoArgs("setDoubleClick");
    }

    public static void setMouseSpeed(long average, long max) {
        List<String> parameters = Arrays.asList(String.valueOf(average), String.valueOf(max));
        callJsWithArgs("setMouseSpeed", parameters);
    }

    /**
     * Sends the current mobile and Wi-Fi receive and transmit totals as two calls of two arguments
     * each; both are dropped until a token exists.
     */
    public static void setNetworkStatistic() {
        long mobileRx = TrafficStats.getMobileRx();
        long mobileTx = TrafficStats.getMobileTx();
        long wifiRx = TrafficStats.getWifiRx();
        long wifiTx = TrafficStats.getWifiTx();
        callJsWithArgs("setMobileStatistic", Arrays.asList(String.valueOf(mobileRx), String.valueOf(mobileTx)));
        callJsWithArgs("setWifiStatistic", Arrays.asList(String.valueOf(wifiRx), String.valueOf(wifiTx)));
    }

    /**
     * Unlike callJsWithArgs, this does not wait for a token; the sid is sent as a string literal
     * to setOfflineToken.
     */
    public static void setOfflineToken(String sid) {
        if (instance == null) return;
        final String jsCall = "(function(w){w.setOfflineToken('" + sid + "');})(window)";
        instance.webView.evaluateJavascript(jsCall, null);
    }

    /**
     * Encodes one of four screen quarters as a bar-separated flag string already quoted as a
     * JavaScript literal: left and upper gives '1|0|0|0', right and lower gives '0|0|0|1'.
     */
    public static void setQuarters(boolean leftSide, boolean upperSide) {
        String quarters;
        if (leftSide && upperSide)
            quarters = "'1|0|0|0'";
        else
        if (!leftSide && upperSide)
            quarters = "'0|1|0|0'";
        else
        if (leftSide && !upperSide)
            quarters = "'0|0|1|0'";
        else
            quarters = "'0|0|0|1'";

        callJsWithArgs("setQuarters", Collections.singletonList(quarters));
    }

    /**
     * The time is passed through unchanged as a numeric argument.
     */
    public static void setReadTime(long time) {
        callJsWithArgs("setReadTime", Collections.singletonList(String.valueOf(time)));
    }

    public static void setScrollDistance(long distance, long velocity) {
        List<String> parameters = Arrays.asList(String.valueOf(distance), String.valueOf(velocity));
        callJsWithArgs("setScrollDistance", parameters);
    }

    /**
     * Scales the radius by the screen width in pixels when it is known: 0.05 on a 1080 px wide
     * screen sends 54.0, while a width of 0 sends the raw radius.
     */
    public static void setTouchRadius(float radius) {
        int screenSize = displaySize.x;
        callJsWithArgs("setTouchRadius", Collections.singletonList(Float.toString(
                (screenSize != 0 ? radius * screenSize: radius))
        ));
    }

    public static void start(Context context) {}



    /**
     * Stops the traffic monitor even with no instance. Otherwise it asks the page to stop, halts
     * every monitor and sensor, releases resources, then clears instance. lastToken is kept, so
     * getToken still returns the last session id.
     */
    public static void stop() {
        trafficMonitor.stop();
        if (instance != null) {
            WebView webView = instance.webView;
            if (webView != null) {
                final String jsCall = "(function(w){return w.jslabApi.stop();})(window);";
                webView.evaluateJavascript(jsCall, null);
            }
            if (instance.mBatteryTimer != null)
                instance.mBatteryTimer.cancel();

            if (instance.wifiMonitor != null)
                instance.wifiMonitor.stop();

            if (locationProvider != null)
                locationProvider.stop();

            if (instance.cellularMonitor != null)
                instance.cellularMonitor.stop();

            if (instance.mGyroscopeSensor != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                instance.mGyroscopeSensor.stop();

            freeResources();
            instance = null;
        }
    }

    /**
     * Created only on Android 7 and later; each angle triple is forwarded to setGyroscopeAngles,
     * and stop() stops the sensor on the same versions.
     */
    private void startGyroscope() {
        if (context == null) return;
        GyroscopeSensor.Callback callback = new GyroscopeSensor.Callback() {
            @Override
            public void onAngles(double x, double y, double z) {
                evaluate("setGyroscopeAngles(" + x + "," + y + "," + z + ")");
            }

            @Override
            public void onLog(String message) {
                if (debug)
                    Log.d(logTag, message);
            }
        };
        mGyroscopeSensor = new GyroscopeSensor(context, callback);
    }

    /**
     * Runs on the background thread from onJavaScriptCallback and posts the result to the main
     * looper. Skipped below Android 7, when app-list collection is off, or when the resolver
     * returns nothing.
     */
    private void sendPackageId() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !collectAppsList) {
            return;
        }

        PackageIdResolver.PackageIdListener packageIdListener = new PackageIdResolver.PackageIdListener() {
            @Override
            public void onLog(String message) {
                if (instance == null) return;
                if (instance.debug)
                    Log.d(logTag, message);
            }
        };

        PackageIdResolver resolver = new PackageIdResolver();
        final String packageId = resolver.resolve(context, packageIdListener);

        if (packageId == null || packageId.isEmpty()) return;

        if (context == null) return;
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                evaluate("setPackageIdStatistic('" + packageId + "')");
            }
        });
    }

    /**
     * collectAppsList is passed to the collector, so its app-based checks follow the same flag; an
     * empty result sends nothing.
     */
    private void sendRootedInfo() {
        if (context == null) return;
        RootInfoCollector collector = new RootInfoCollector();
        final String info = collector.collect(context, collectAppsList);
        if (info.isEmpty()) return;

        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                evaluate("setRootedDeviceInfo('" + info + "')");
            }
        });
    }


    /**
     * Gated by collectGdid. Reads the DRM device unique id and frees the MediaDrm with close on
     * Android 9 and later and release before that. It then hashes on a new thread as
     * getBluetoothNameHash does: the hex form is repeated (low four bits of the last byte + 1)
     * times and digested with SHA-256. Any failure sends nothing.
     */
    private void sendSerial() {
        if (!collectGdid) return;
        MediaDrm mediaDrm;
        try {
            mediaDrm = new MediaDrm(widevineUuid);
            final byte[] uniqueId = mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) mediaDrm.close(); else mediaDrm.release();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String hexId = DeviceUtils.toHex(uniqueId);
                        int rounds = (uniqueId[uniqueId.length - 1] & 15);
                        StringBuilder builder = new StringBuilder();
                        for (int i = 0; i <= rounds; i++) {
                            builder.append(hexId);
                        }

                        MessageDigest digest = MessageDigest.getInstance("SHA-256");
                        byte[] resultArray = digest.digest(builder.toString().getBytes("UTF-8"));
                        final String serialResult = DeviceUtils.toHex(resultArray);

                        if (context != null) {
                            new Handler(context.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    evaluate("setSerial('" + serialResult + "')");
                                }
                            });
                        }
                    } catch (Exception ignore) {}
                }
            }).start();
        } catch (Exception ignore) {}
    }

    /**
     * Reports which package installed the host app, using InstallSourceInfo from Android 11 and
     * the older installer call before; a null installer or any exception sends nothing.
     */
    private void sendStorePackageId() {
        if (context == null) return;

        try {
            String packageId = "";
            String packageName = context.getApplicationContext().getPackageName();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                packageId = context
                        .getPackageManager()
                        .getInstallSourceInfo(packageName)
                        .getInstallingPackageName();
            } else {
                packageId = context
                        .getPackageManager()
                        .getInstallerPackageName(packageName);
            }

            if (packageId == null) {
                return;
            }

            evaluate("setStorePackageId('" + packageId + "')");

        } catch (Exception e) {}
    }

    /**
     * Mirrors sessionToken into lastToken without its quotes; it must run after every change of
     * sessionToken.
     */
    private void updateLastToken() {
        lastToken = sessionToken == null ? null : sessionToken.substring(1, sessionToken.length() - 1);
    }

    /**
     * Cancels a task still running on the current instance before starting a new one, which is
     * built with a five-minute duration. Both onTick and onFinish detach the copy, cut and paste
     * listeners. onFinish on Android 6 and later also calls stop(), which ends all collection.
     */
    private void startPeriodicTask() {
        if (Juicyscore.instance != null && Juicyscore.instance.periodicTask != null
                && Juicyscore.instance.periodicTask.isRunning()) {
            Juicyscore.instance.periodicTask.cancel();
        }
        periodicTask = new PeriodicTask(TimeUnit.MINUTES.toMillis(5)) {
            @Override
            public void onTick() {
                if (Juicyscore.instance != null) {
                    if (Juicyscore.instance.copyCutPasteField != null) {
                        Juicyscore.instance.copyCutPasteField.setInternalOnCopyCutPasteListener(null);
                    }
                    if (Juicyscore.instance.copyCutPasteFields != null) {
                        for (JuicyEditText juicyEditText : Juicyscore.instance.copyCutPasteFields) {
                            juicyEditText.setInternalOnCopyCutPasteListener(null);
                        }
                    }
                }
            }

            @Override
            public void onFinish() {
                if (Juicyscore.instance != null) {
                    if (Juicyscore.instance.copyCutPasteField != null) {
                        Juicyscore.instance.copyCutPasteField.setInternalOnCopyCutPasteListener(null);
                    }
                    if (Juicyscore.instance.copyCutPasteFields != null) {
                        for (JuicyEditText juicyEditText : Juicyscore.instance.copyCutPasteFields) {
                            juicyEditText.setInternalOnCopyCutPasteListener(null);
                        }
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Juicyscore.stop();
                }
            }
        }.start();
    }

    /**
     * Logs page messages only when page debugging was requested.
     */
    @Override
    public void log(String message) {
        if (jsDebug)
            Log.e(logTag, "JSMessage: " + message);
    }

    /**
     * Reached through CopyCutPasteForwarder; the copied text itself is only logged, never sent.
     */
    public void onCopy(String text) {
        callJsWhenReady("detectCopy");
        if (debug)
            Log.d(logTag, "copy: " + text);
    }

    public void onCut(String text) {
        callJsWhenReady("detectCut");

        if (debug)
            Log.d(logTag, "cut: " + text);
    }

    /**
     * The page calls this through the JavaScript interface, which runs off the main thread, so the
     * work is posted to the main looper. An interface error only sets webError. The posted job
     * reads the script version and session id, starts traffic, cellular, gyroscope, Wi-Fi and
     * battery monitoring, sends one-off readings, then one batch of calls. A separate thread
     * gathers folders, package ids and root details.
     */
    @Override
    public void onJavaScriptCallback() {
        if (debug)
            Log.e(logTag, "onJavaScriptCallback called");
        if (javaScriptInterface != null && javaScriptInterface.getError() != null) {
            if (debug)
                Log.e(logTag, "onJavaScriptCallback error: " + javaScriptInterface.getError());
            webError = true;
            return;
        }
        if (context == null) {
            if (debug) Log.e(logTag, "onJavaScriptCallback, mContext is null");
            return;
        }

        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {

                    // Stored as raw JSON text; the text null means the page has no version yet and
                    // is ignored.
                    evaluateInWindow("return w.jslabApi.getVersion();", "onVersion", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            if (value == null || value.equals("null")) return;
                            jsVersion = value;
                        }
                    });

                    // The session id arrives as quoted JSON text, and a missing value comes back
                    // as null and is ignored. Once stored, it unblocks callJsWithArgs and the
                    // init-complete listener fires.
                    evaluateInWindow("return w.getSessionId();", "onData", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            if (debug)
                                Log.e(logTag, "getSessionId onReceiveValue: " + value);
                            if (value == null || value.equals("null")) return;

                            sessionToken = value;
                            updateLastToken();
                            if (initCompleteListener != null) {
                                initCompleteListener.onInitComplete();
                            }
                        }
                    });

                    final Handler handler = new Handler(context.getMainLooper());
                    // Each traffic update is posted to the main looper and sends a Unix timestamp
                    // in seconds plus the current Wi-Fi and mobile transmit totals.
                    trafficMonitor.start(new TxTrafficStatsCallback() {
                        @Override
                        public void updateStat() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    long mobileTx = TrafficStats.getMobileTx();
                                    long wifiTx = TrafficStats.getWifiTx();
                                    long timestamp = System.currentTimeMillis() / 1000;
                                    if (instance != null && instance.webView != null) {
                                        final String jsCall = "(function(w){return w.setTxNetworkStatistic(" + timestamp + "," + wifiTx + "," + mobileTx + ");})(window);";
                                        instance.webView.evaluateJavascript(jsCall, null);
                                    }
                                }
                            }); 
                        }
                    }); 

                    sendSerial();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        startCellularMonitor();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        startGyroscope();

                    startWifiMonitor();
                    sendBootCount();
                    sendDisplayStates();

                    sendBatteryAverage();
                    startBatteryTimer();

                    sendStorePackageId();
                    sendDiskSpace();
                    sendUptime();
                    sendBootTime();

                    List<String> calls = new ArrayList<>();

                    calls.add("window.getSavedDataId(1)");

                    //block to collect all data

                    boolean rooted = new RootChecker(context).isRooted();
                    // Strict mode is requested from VirtualDeviceChecker; both results are sent as
                    // 1 or 0 below.
                    boolean virtual = new VirtualDeviceChecker(context).setStrict(true).isVirtual();

                    String deviceId = "";
                    try {
                        if (collectDeviceId) {
                            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        }
                    } catch (Exception ignore) {}

                    String hostname = getBluetoothNameHash();

                    // nofApp ends up 1 when no trusted installer is found. Below Android 11 only
                    // the installer name is compared with trustedInstallers; from Android 11, any
                    // of the installing, originating or initiating package being trusted clears
                    // it.
                    boolean nofApp = true;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        String installSource = context.getPackageManager().getInstallerPackageName(context.getPackageName());

                        for (String trustedInstaller: DeviceUtils.trustedInstallers) {
                            if (trustedInstaller.equals(installSource)) {
                                nofApp = false;
                                break;
                            }
                        }
                    } else {
                        boolean trustedInstaller = DeviceUtils.isTrustedInstaller(context.getPackageManager().getInstallSourceInfo(context.getPackageName()).getInstallingPackageName()) ||
                            DeviceUtils.isTrustedInstaller(context.getPackageManager().getInstallSourceInfo(context.getPackageName()).getOriginatingPackageName()) ||
                            DeviceUtils.isTrustedInstaller(context.getPackageManager().getInstallSourceInfo(context.getPackageName()).getInitiatingPackageName());
                        nofApp = !trustedInstaller;
                    }

                    // Builds the batch in order: SDK version, optional device id and hostname
                    // hash, root, virtual and installer flags, package name, traffic totals,
                    // network and call details, the extra collection request when scanPorts is
                    // set, Bluetooth, battery and location.
                    calls.add("setMobileSdkVersion('" + "android-15.6" + "')");
                    if (deviceId != null && !deviceId.isEmpty()) {
                        calls.add("setDeviceId('" + deviceId + "')");
                    }
                    if (hostname != "") {
                        calls.add("setHostName('" + hostname + "')");
                    }
                    calls.add("setRooted(" + (rooted ? "1" : "0") + ")");
                    calls.add("setVirtual(" + (virtual ? "1" : "0") + ")");
                    calls.add("setNonOfApp(" + (nofApp ? "1" : "0") + ")");
                    calls.add("setApplicationName('" + context.getApplicationContext().getPackageName() + "')");
                    
                    {
                        long mobileRx = TrafficStats.getMobileRx();
                        long mobileTx = TrafficStats.getMobileTx();
                        long wifiRx = TrafficStats.getWifiRx();
                        long wifiTx = TrafficStats.getWifiTx();
                        // Totals are sent as plain numbers, unlike the quoted strings used for
                        // disk space.
                        calls.add("setMobileStatistic(" + mobileRx + "," + mobileTx + ")");
                        calls.add("setWifiStatistic(" + wifiRx + "," + wifiTx + ")");
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Network details are only read on Android 6 and later; a null result
                        // sends nothing.
                        String networkInfoString = NetworkDetails.getNetworkInfo(context);
                        if (networkInfoString != null) {
                            calls.add("setNetworkInfo(" + "'" + networkInfoString + "'" + ")");
                        }
                    }

                    {
                        String activeCalls = NetworkDetails.getActiveCalls(context);
                        if (activeCalls != null) calls.add("setActiveCalls('" + activeCalls + "')");
                    }

                    if (scanPorts)
                        calls.add("window.startCollect('e6')");

                    // Bluetooth state is sent only when BluetoothStatus returns something.
                    BluetoothStatus.Info bluetoothStatus = BluetoothStatus.read(context);
                    if (bluetoothStatus != null) {
                        calls.add("setConnectivityBluetooth(" + (bluetoothStatus.enabled ? "true" : "false") + ")");
                    }

                    //battery
                    {
                        // Charging is sent as 1 or 0 followed by the level; a null status sends
                        // nothing.
                        BatteryInfo.Status data = BatteryInfo.getStatus(context);
                        if (data != null)
                            calls.add("setBattery(" + (data.charging ? "1" : "0") + ", " + data.level + ")");
                    }

                    // A latitude within 0.01 of zero counts as no fix, since mLat starts at 0. An
                    // unknown mock status is sent as an empty argument, as in handleLocation.
                    if (Math.abs(mLat) > 0.01) {
                        if (debug)
                            Log.e(logTag, "LOCATION_DEBUG Called handler in onJavaScriptCallback, Math.abs(mLat) > 0.01");
                        String ms = "";
                        if (mockLocation != null) {
                            ms = mockLocation ? "1" : "0";
                        }

                        String formattedCall = String.format(Locale.US, "window.setLoc('%.2f', '%.2f', '%d');", mLat, mLong, (int) mAccuracy);

                        if (debug)
                            Log.e(logTag, "LOCATION_DEBUG sending " + formattedCall);

                        calls.add(formattedCall);
                        calls.add("window.setFakeGeo(" + ms + ");");
                    } else {
                        if (debug)
                            Log.e(logTag, "LOCATION_DEBUG Called handler in onJavaScriptCallback, Math.abs(mLat) <= 0.01, ignoring location");
                    }

                    //end block to collect all data

                    evaluateAll(calls);

                } catch (Exception e) {
                    if (debug)
                        Log.e(logTag, "JSCallback processing", e);
                }
            }
        });

        // Started right after the main-thread job is posted, so it can run before or after that
        // job; each of its methods posts its own result back to the main looper.
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendFoldersList();
                sendPackageId();
                sendRootedInfo();
            }
        }).start();
    }

    /**
     * Reached through CopyCutPasteForwarder; the pasted text is only logged in debug mode.
     */
    public void onPaste(String text) {
        callJsWhenReady("detectPaste");
        if (debug)
            Log.d(logTag, "paste: " + text);
    }

    /**
     * Quotes the sid to match the JSON form from getSessionId, so getToken strips it back: abc is
     * stored in quotes and returned as abc. The listener is called on the main looper.
     */
    @Override
    public void onSidSet(String sid) {
        sessionToken = "\"" + sid + "\"";
        updateLastToken();
        if (context == null) {
            return;
        }
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (initCompleteListener != null)
                    initCompleteListener.onInitComplete();
            }
        });
    }

    /**
     * Static, so it holds only the explicit reference; it forwards each edit-field event to the
     * instance methods of the same name.
     */
    private static class CopyCutPasteForwarder implements JuicyEditText.CopyCutPasteListener {
        private final Juicyscore juicyscore;

        private CopyCutPasteForwarder(Juicyscore juicyscore) {
            this.juicyscore = juicyscore;
        }

        @Override
        public void onPaste(String str) {
            juicyscore.onPaste(str);
        }

        @Override
        public void onCut(String str) {
            juicyscore.onCut(str);
        }

        @Override
        public void onCopy(String str) {
            juicyscore.onCopy(str);
        }
    }

    /**
     * Non-static, so it reads baseUrl, debug and securityErrorListener of the outer object
     * directly; the juicyscore field refers to that same object.
     */
    private class JuicyWebViewClient extends WebViewClient {
        @NonNull
        private final Juicyscore juicyscore;

        private JuicyWebViewClient(@NonNull Juicyscore juicyscore) {
            this.juicyscore = juicyscore;
        }

        /**
         * Installs the bridge only for the two page URLs: the page's setCommunication receives a
         * function that sends every message as JSON through the android interface's callback.
         */
        public void onPageFinished(WebView view, final String url) {
            if (juicyscore.debug) {
                Log.d(logTag, "onPageFinished: " + url);
            }

            // Other URLs, such as a subresource or a redirect target, get no bridge.
            if (!(baseUrl.equals(url)) && !"https://sdk.provider.example/internal_mb.html".equals(url)) return;

            juicyscore.evaluate("{let cc = android.callback.bind(android); setCommunication(function(a){cc(JSON.stringify(a));});}");
        }

        /**
         * Main-looper handler that runs the delayed reload checks scheduled in onPageStarted.
         */
        private Handler handler = new Handler(Looper.getMainLooper());

        /**
         * For the base or internal page, schedules a check 10 s after the first start and 30 s
         * after the second. If no token exists by then, baseUrl is loaded again, and that counts
         * as another start; later starts schedule nothing. Other URLs leave the counter untouched.
         */
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            if (juicyscore.debug) {
                Log.d(logTag, "onPageStarted " + url);
            }

            final Runnable onPageStartedTimeout = new Runnable() {
                @Override
                public void run() {

                    if (Juicyscore.getToken() != null) {
                        Log.e("----> onPageStarted ", "getToken() != null");
                        return;
                    } else Log.e("----> onPageStarted ", "getToken() == null");

                    if (juicyscore.webView != null) {
                        if (debug)
                            Log.d(logTag, "onPageStarted timeout, loading html");
                        juicyscore.webView.loadUrl(baseUrl);
                    }
                }
            };

            if (!(baseUrl.equals(url)) && !"https://sdk.provider.example/internal_mb.html".equals(url)) return;

            if (juicyscore.initRetryCount < retryDelaysSeconds.length)
                handler.postDelayed(onPageStartedTimeout, retryDelaysSeconds[juicyscore.initRetryCount] * 1000);

            juicyscore.initRetryCount++;
        }


        /**
         * Older callback signature; any reported error marks the instance as failed.
         */
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (juicyscore.debug)
                Log.e(logTag, "onReceivedError: " + failingUrl + " " + errorCode + " " + description);

            juicyscore.webError = true;

            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /**
         * Fires for main-frame and subresource failures alike, so any failed load marks webError.
         */
        @TargetApi(Build.VERSION_CODES.M)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (juicyscore.debug)
                Log.e(logTag, "onReceivedError " + request.getUrl());

            juicyscore.webError = true;

            super.onReceivedError(view, request, error);
        }

        /**
         * Any HTTP error status on any request marks webError.
         */
        @TargetApi(Build.VERSION_CODES.M)
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (juicyscore.debug)
                Log.e(logTag, "onReceivedHttpError " + request.getUrl());

            juicyscore.webError = true;

            super.onReceivedHttpError(view, request, errorResponse);
        }

        /**
         * Marks webError; the default handling cancels the load.
         */
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            if (juicyscore.debug)
                Log.e(logTag, "onReceivedSslError toString: " + error.toString());

            juicyscore.webError = true;

            super.onReceivedSslError(view, handler, error);
        }

        /**
         * Serves the base URL from the downloaded copy or the asset, and the internal URL from the
         * asset only. Other hosts must equal an allowed host or end with a dot plus it: with
         * allowed example.org, cdn.example.org passes but myexample.org does not. A blocked
         * request gets an empty HTML body, the WebView is switched to the internal page on the
         * main looper, and the listener is told. Allowed requests load normally.
         */
        @Nullable
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (debug)
                Log.d(logTag, "shouldInterceptRequest  " + request.getUrl().toString());

            try {
                if (baseUrl.equals(request.getUrl().toString()))
                    return new WebResourceResponse("text/html", "UTF-8", juicyscore.openHtmlStream(false));

                if ("https://sdk.provider.example/internal_mb.html".equals(request.getUrl().toString())) {
                    return new WebResourceResponse("text/html", "UTF-8", juicyscore.openHtmlStream(true));
                }

                boolean allowedUrl = false;
                String host = request.getUrl().getHost();
                for (String domain: DeviceUtils.allowedHosts) {
                    if (host.equals(domain) || host.endsWith("." + domain)) {
                        allowedUrl = true;
                        break;
                    }
                }

                if (!allowedUrl) {
                    if (Juicyscore.this.context != null) {
                        new Handler(Juicyscore.this.context.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (juicyscore.webView != null) {
                                    juicyscore.webView.loadUrl("https://sdk.provider.example/internal_mb.html");
                                }
                            }
                        });
                    }

                    Juicyscore.this.securityErrorListener.disallowedDomainRequest(request.getUrl().toString());

                    return new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream("".getBytes()));
                }

            } catch (IOException e) {
                Log.e(logTag, "shouldInterceptRequest", e);
            }
            return super.shouldInterceptRequest(view, request);
        }

        /**
         * Same rules for the string-URL form of the callback, which older WebView versions call.
         */
        @Nullable
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if (debug)
                Log.d(logTag, "shouldInterceptRequest2 " + url);

            try {
                if (baseUrl.equals(url))
                    return new WebResourceResponse("text/html", "UTF-8", juicyscore.openHtmlStream(false));

                if ("https://sdk.provider.example/internal_mb.html".equals(url)) {
                    return new WebResourceResponse("text/html", "UTF-8", juicyscore.openHtmlStream(true));
                }

                boolean allowedUrl = false;
                String host = Uri.parse(url).getHost();
                for (String domain: DeviceUtils.allowedHosts) {
                    if (host.equals(domain) || host.endsWith("." + domain)) {
                        allowedUrl = true;
                        break;
                    }
                }

                if (!allowedUrl) {
                    if (Juicyscore.this.context != null) {
                        new Handler(Juicyscore.this.context.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (juicyscore.webView != null) {
                                    juicyscore.webView.loadUrl("https://sdk.provider.example/internal_mb.html");
                                }
                            }
                        });
                    }

                    if (securityErrorListener != null) {
                        securityErrorListener.disallowedDomainRequest(url);
                    }

                    return new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream("".getBytes()));
                }

            } catch (IOException e) {
                Log.e(logTag, "shouldInterceptRequest", e);
            }
            return super.shouldInterceptRequest(view, url);
        }
    }

    /**
     * Turns console output into webError flags and, in debug mode, into log lines.
     */
    private class WebConsoleClient extends WebChromeClient {
        @NonNull
        private final Juicyscore juicyscore;

        Handler mHandler = new Handler(Looper.getMainLooper());

        private WebConsoleClient(@NonNull Juicyscore juicyscore) {
            this.juicyscore = juicyscore;
        }

        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Error-level messages flag webError even when debug is off.
            if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                juicyscore.webError = true;
            }
            if (!juicyscore.debug)
                return super.onConsoleMessage(consoleMessage);

            // TIP and LOG map to INFO, WARNING to WARN and ERROR to ERROR; any other level stays
            // DEBUG.
            int logLevel = Log.DEBUG;
            switch (consoleMessage.messageLevel()) {
                case TIP: {
                    logLevel = Log.INFO;
                    break;
                }
                case LOG: {
                    logLevel = Log.INFO;
                    break;
                }
                case WARNING: {
                    logLevel = Log.WARN;
                    break;
                }
                case ERROR: {
                    logLevel = Log.ERROR;
                    break;
                }
                case DEBUG: {
                    logLevel = Log.DEBUG;
                    break;
                }
            }
            Log.println(logLevel, logTag, "ConsoleMessage: " + consoleMessage.message());
            return super.onConsoleMessage(consoleMessage);
        }
    }

    /**
     * Collects options, then init() creates the instance. Geo, GDID, device id, folders, disk,
     * uptime and boot time default to on. Hostname, DNS, port scanning and script debugging
     * default to off. The apps-list flag stays null so the constructor picks a value by platform
     * version.
     */
    public static class Builder {
        private final Context context;

        private boolean debug;
        private boolean scanPorts = false;
        private boolean saveLastInstance;
        private boolean collectDns = false;
        private boolean debugJs = false;
        private String apiKey = null;
        private boolean collectGeoInfo = true;
        private String regionDomain = null;
        private boolean collectGdid = true;
        private boolean collectDeviceId = true;
        private boolean sendHostname = false;
        private boolean collectFoldersList = true;
        private boolean collectDiskData = true;
        private boolean collectUpTime = true;
        private boolean collectBootTime = true;
        private Boolean collectAppsList = null;

        @Nullable
        private JuicyEditText copyCutPasteField;

        @Nullable
        private List<JuicyEditText> copyCutPasteFields;

        @Nullable
        private JuicyscoreInitCompleteInterface initCompleteListener;

        @Nullable
        private JuicyscoreOnSecurityErrorListener securityErrorListener;

        /**
         * Throws NullPointerException for a null context despite the annotation.
         */
        private Builder(@NonNull final Context context) {
            this.context = context;
            if (context == null) {
                throw new NullPointerException("Context is null");
            }
        }

        @NonNull
        public static Builder with(@NonNull final Context context) {
            return new Builder(context);
        }

        /**
         * Setting it overrides the platform-version default for app-list collection.
         */
        @NonNull
        public Builder collectAppsList(boolean value) {
            collectAppsList = value;
            return this;
        }

        @NonNull
        public Builder collectCopyCutPasteEventsWith(@NonNull List<JuicyEditText> juicyEditText) {
            this.copyCutPasteFields = juicyEditText;
            return this;
        }

        @NonNull
        public Builder collectCopyCutPasteEventsWith(@NonNull JuicyEditText juicyEditText) {
            this.copyCutPasteField = juicyEditText;
            return this;
        }

        @NonNull
        public Builder collectDeviceId(boolean value) {
            collectDeviceId = value;
            return this;
        }

        @NonNull
        public Builder collectGDID(boolean value) {
            collectGdid = value;
            return this;
        }

        @NonNull
        public Builder collectGeoInfo(boolean value) {
            this.collectGeoInfo = value;
            return this;
        }

        /**
         * Has no effect; returns the builder unchanged.
         */
        @Deprecated
        @NonNull
        @SuppressWarnings("unused")
        public Builder collectMacAddress(boolean value) {
            return this;
        }

        @NonNull
        public Builder debug(boolean value) {
            this.debug = value;
            return this;
        }

        /**
         * Without saveLastInstance, it destroys the current WebView, runs stop(), clears lastToken
         * and builds a fresh instance. With it, only the context of an existing instance is
         * replaced, and nothing happens when none exists. The flag is reset after every call, so
         * it must be set again for each init that should keep the instance.
         */
        public void init() {
            if (!saveLastInstance) {
                if (instance != null && instance.webView != null) {
                    instance.webView.destroy();
                    instance.webView = null;
                }
                stop();
                lastToken = null;
                instance = new Juicyscore(this);
            } else {
                if (instance != null) {
                    instance.context = this.context;
                }
            }
            saveLastInstance = false;
        }

        /**
         * A non-null value adds a regional URL parameter to the page URL.
         */
        @NonNull
        public Builder regionDomain(String value) {
            this.regionDomain = value;
            return this;
        }

        @NonNull
        @SuppressWarnings("unused")
        public Builder saveLastInstance(boolean value) {
            this.saveLastInstance = value;
            return this;
        }

        @NonNull
        @SuppressWarnings("unused")
        public Builder scanPorts(boolean value) {
            this.scanPorts = value;
            return this;
        }

        @NonNull
        public Builder setApiKey(String value) {
            this.apiKey = value;
            return this;
        }

        @NonNull
        public Builder setBootTime(boolean v) {
            collectBootTime = v;
            return this;
        }

        @NonNull
        public Builder setCollectFoldersList(boolean value) {
            collectFoldersList = value;
            return this;
        }

        @NonNull
        public Builder setDebugJs(boolean value) {
            this.debugJs = value;
            return this;
        }

        @NonNull
        public Builder setDiskData(boolean v) { collectDiskData = v; return this; }

        @NonNull
        public Builder setDns(boolean value) {
            this.collectDns = value;
            return this;
        }

        /**
         * Called each time a session id is stored, from either getSessionId or onSidSet.
         */
        @NonNull
        public Builder setOnInitComplete(@Nullable JuicyscoreInitCompleteInterface listener) {
            this.initCompleteListener = listener;
            return this;
        }

        /**
         * A null listener is replaced by a no-op one in the constructor.
         */
        @NonNull
        public Builder setOnSecurityError(@Nullable JuicyscoreOnSecurityErrorListener listener) {
            this.securityErrorListener = listener;
            return this;
        }

        @NonNull
        public Builder setSendHostname(boolean sendHostname) {
            this.sendHostname = sendHostname;
            return this;
        }

        @NonNull
        public Builder setUpTime(boolean v) {
            collectUpTime = v;
            return this;
        }
    }
}
