/*
 * Bridges a Flutter method channel named "juicy_score_flutter" to the static Juicyscore SDK on
 * Android. When the engine attaches, the plugin registers itself as the handler and keeps the
 * application context. Each incoming call is dispatched by name to one SDK call, and the SDK's
 * return value, or null, goes back through the Result. The "init" call builds the SDK
 * configuration from a map of optional keys and may register callbacks that invoke methods on the
 * same channel toward Dart. Exceptions raised while handling a call are reported to Dart as errors
 * instead of escaping.
 */
package com.cydanex.juicy_score_flutter;

import android.content.Context;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import talvitix.juicyscore.Juicyscore;
import talvitix.juicyscore.JuicyscoreOnSecurityErrorListener;

public class JuicyScoreFlutterPlugin implements FlutterPlugin, MethodCallHandler {
    /**
     * Set on attach. The callbacks registered by init also use this field to call back into Dart.
     */
    private MethodChannel channel;
    /**
     * Application context, not an activity. It is passed to start and to the builder, and it is
     * cleared on detach, so those calls would receive null afterwards.
     */
    private Context context;
    /**
     * These three names serve twice: as keys in the init map whose presence turns on a callback,
     * and as the method names invoked on Dart when that callback fires.
     */
    private final static String KEY_ON_INIT_COMPLETE = "onInitComplete";
    private final static String KEY_ON_DOMAIN_ERROR = "onDomainErrors";
    private final static String KEY_ON_DISALLOWED_DOMAIN_REQUEST = "onDisallowedDomainRequest";


    /**
     * Keys of the init map whose values must be Boolean. An absent or null key leaves the
     * builder's default in place.
     */
    private final static String KEY_COLLECT_GEO_INFO = "collectGeoInfo";
    private final static String KEY_COLLECT_DEVICE_ID = "collectDeviceId";
    private final static String KEY_COLLECT_MAC_ADDRESS = "collectMacAddress";
    private final static String KEY_SAVE_LAST_INSTANCE = "saveLastInstance";
    private final static String KEY_DEBUG = "debug";
    private final static String KEY_COLLECT_APPS_LIST = "collectAppsList";

    /**
     * apiKey and regionDomain carry strings, while hostName and dns carry booleans that are passed
     * to setSendHostname and setDns.
     */
    private final static String KEY_API_KEY = "apiKey";
    private final static String KEY_API_REGION_DOMAIN = "regionDomain";
    private final static String KEY_HOST_NAME = "hostName";
    private final static String KEY_DNS = "dns";

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        // The channel name must match the one used on the Dart side, or calls never reach this
        // handler.
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "juicy_score_flutter");
        channel.setMethodCallHandler(this);
        this.context = flutterPluginBinding.getApplicationContext();
    }

    @SuppressWarnings("unchecked")

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        // Cast failures and SDK exceptions thrown in any case land in the catch at the end and
        // reach Dart as error results.
        try {
            switch (call.method) {
                case "start":
                    Juicyscore.start(context);
                    result.success(null);
                    break;
                case "init":
                    // The arguments must be a map, and the unchecked cast is what the suppression
                    // above covers. Null arguments make params.get throw, which is reported as an
                    // error.
                    initializeApp((Map<String, Object>) call.arguments());
                    result.success(null);
                    break;
                case "getToken":
                    result.success(Juicyscore.getToken());
                    break;
                case "getVersionCode":
                    result.success(Juicyscore.getVersionCode());
                    break;

                case "getJuicyScoreVersion":
                    result.success(Juicyscore.getJuicyScoreVersion());
                    break;
                case "getJsVersion":
                    result.success(Juicyscore.getJsVersion());
                    break;
                // Dart ints arrive here as Integer and are widened to long. If "time" is missing,
                // the SDK call is skipped but success is still reported.
                case "setReadTime":
                    if (call.argument("time") != null) {
                        Juicyscore.setReadTime(((Integer) call.argument("time")).longValue());
                    }
                    result.success(null);
                    break;
                case "setMouseSpeed":
                    // Both values are required; if either is missing, nothing is recorded. For
                    // example, distance 120 and time 300 become setMouseSpeed(120L, 300L).
                    if (call.argument("distance") != null && call.argument("time") != null) {
                        Juicyscore.setMouseSpeed(((Integer) call.argument("distance")).longValue(), ((Integer) call.argument("time")).longValue());
                    }
                    result.success(null);
                    break;
                case "setScrollDistance":
                    if (call.argument("distance") != null && call.argument("time") != null) {
                        Juicyscore.setScrollDistance(((Integer) call.argument("distance")).longValue(), ((Integer) call.argument("time")).longValue());
                    }
                    result.success(null);
                    break;
                case "setButtonDispersion":
                    if (call.argument("deltaX") != null && call.argument("deltaY") != null) {
                        Juicyscore.setButtonDispersion((Integer) call.argument("deltaX"), (Integer) call.argument("deltaY"));
                    }
                    result.success(null);
                    break;
                case "setQuarters":
                    if (call.argument("leftSide") != null && call.argument("upperSide") != null) {
                        Juicyscore.setQuarters((Boolean) call.argument("leftSide"), (Boolean) call.argument("upperSide"));
                    }
                    result.success(null);
                    break;
                case "setTouchRadius":
                    // radius must be sent as a Dart double because it is cast to Double before
                    // being narrowed to float. An int value makes the cast throw, and the catch
                    // returns an error.
                    if (call.argument("radius") != null) {
                        Juicyscore.setTouchRadius(((Double) call.argument("radius")).floatValue());
                    }
                    result.success(null);
                    break;
                case "getSavedDataId":
                    result.success(Juicyscore.getSavedDataId());
                    break;
                case "onSingleClick":
                    Juicyscore.onSingleClick();
                    result.success(null);
                    break;
                // The Dart name onDoubleClick maps to the SDK's setDoubleClick.
                case "onDoubleClick":
                    Juicyscore.setDoubleClick();
                    result.success(null);
                    break;
                case "onContextMenu":
                    Juicyscore.onContextMenu();
                    result.success(null);
                    break;
                case "onCopy":
                    Juicyscore.onCopy();
                    result.success(null);
                    break;
                case "onCut":
                    Juicyscore.onCut();
                    result.success(null);
                    break;
                case "onPaste":
                    Juicyscore.onPaste();
                    result.success(null);
                    break;
                case "onMinimizeApp":
                    Juicyscore.onMinimizeApp();
                    result.success(null);
                    break;
                case "onPause":
                    Juicyscore.onPause();
                    result.success(null);
                    break;
                case "getTokenPj":
                    result.success(Juicyscore.getTokenPj());
                    break;
                case "isWebError":
                    result.success(Juicyscore.isWebError());
                    break;

                // Unknown method names are reported as not implemented rather than as errors.
                default:
                    result.notImplemented();
            }
        } catch (Exception e) {
            // The method name doubles as the error code, so Dart can tell which call failed. The
            // exception itself is passed as the details.
            result.error(call.method, e.getMessage(), e);
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Removing the handler stops dispatch. The channel field stays set, so callbacks already
        // registered by init still invoke methods on it.
        channel.setMethodCallHandler(null);
        context = null;
    }

    /**
     * Each option is applied only when its key maps to a non-null value, so omitted keys keep the
     * builder's defaults. A value of the wrong type makes its cast or unboxing throw, and that
     * exception reaches onMethodCall's catch before init runs.
     */
    private void initializeApp(Map<String, Object> params) {
        Juicyscore.Builder builder = Juicyscore.Builder.with(context);

        // Only the key's presence matters, and its value is ignored. The callback forwards
        // completion to Dart with no arguments.
        if (params.get(KEY_ON_INIT_COMPLETE) != null) {
            builder.setOnInitComplete(() -> {
                channel.invokeMethod(KEY_ON_INIT_COMPLETE, null);
            });
        }

        // A single listener handles both security events. It is installed when either key is
        // present and then forwards both kinds of event, including one whose key Dart did not
        // pass.
        if (params.get(KEY_ON_DOMAIN_ERROR) != null || params.get(KEY_ON_DISALLOWED_DOMAIN_REQUEST) != null) {
            builder.setOnSecurityError(new JuicyscoreOnSecurityErrorListener() {
                @Override
                public void domainErrors(List<String> unreachableDomains, List<String> localIpDomains) {
                    // Dart receives a map holding both lists under fixed names: unreachableDomains
                    // and localIpDomains.
                    Map<String, List<String>> params = new HashMap<>();
                    params.put("unreachableDomains", unreachableDomains);
                    params.put("localIpDomains", localIpDomains);
                    channel.invokeMethod(KEY_ON_DOMAIN_ERROR, params);
                }

                @Override
                public void disallowedDomainRequest(String domain) {
                    Map<String, String> params = new HashMap<>();
                    // The domain is sent to Dart under the key "url".
                    params.put("url", domain);
                    channel.invokeMethod(KEY_ON_DISALLOWED_DOMAIN_REQUEST, params);
                }
            });
        }

        if (params.get(KEY_COLLECT_GEO_INFO) != null) {
            builder.collectGeoInfo((boolean) params.get(KEY_COLLECT_GEO_INFO));
        }

        if (params.get(KEY_COLLECT_DEVICE_ID) != null) {
            builder.collectDeviceId((boolean) params.get(KEY_COLLECT_DEVICE_ID));
        }

        if (params.get(KEY_COLLECT_MAC_ADDRESS) != null) {
            builder.collectMacAddress((boolean) params.get(KEY_COLLECT_MAC_ADDRESS));
        }

        if (params.get(KEY_SAVE_LAST_INSTANCE) != null) {
            builder.saveLastInstance((boolean) params.get(KEY_SAVE_LAST_INSTANCE));
        }

        if (params.get(KEY_DEBUG) != null) {
            builder.debug((boolean) params.get(KEY_DEBUG));
        }

        if (params.get(KEY_API_KEY) != null) {
            builder.setApiKey((String) params.get(KEY_API_KEY));
        }

        if (params.get(KEY_API_REGION_DOMAIN) != null) {
            builder.regionDomain((String) params.get(KEY_API_REGION_DOMAIN));
        }

        if (params.get(KEY_HOST_NAME) != null) {
            builder.setSendHostname((boolean) params.get(KEY_HOST_NAME));
        }

        if (params.get(KEY_DNS) != null) {
            builder.setDns((boolean) params.get(KEY_DNS));
        }
        // App list collection is always disabled, regardless of the passed arguments
        builder.collectAppsList(false);
        // init runs last, after every option and the forced app-list setting have been applied to
        // the builder.
        builder.init();
    }
}
