/*
 * Bridges the "flutter_plugin_biometric" method channel to a BiometricInteractor. Engine attach
 * creates the channel and interactor and registers this class as the outcome listener; activity
 * attach hands the activity to init, which the interactor needs before any query works. The two
 * list methods answer at once, while authenticate keeps its Result in authenticateResult until the
 * prompt reports through sendAuthenticateResult.
 */
package fenlarel.biometric.plugin.flutter_plugin_biometric

import android.content.Intent
import android.util.Log
import androidx.fragment.app.FragmentActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry

class FlutterPluginBiometricPlugin : FlutterPlugin, MethodCallHandler, ActivityAware, PluginRegistry.NewIntentListener, APICallbacks {
    private lateinit var channel: MethodChannel
    private lateinit var biometricInteractor: BiometricInteractor
    /**
     * Holds at most one pending authenticate reply at a time.
     */
    private var authenticateResult: Result? = null
    private lateinit var activity: FragmentActivity

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        Log.d(Const.LOG_TAG, "onAttachedToEngine")
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_plugin_biometric")
        channel.setMethodCallHandler(this)
        biometricInteractor = BiometricInteractor()
        biometricInteractor.setListeners(this)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        Log.d(Const.LOG_TAG, "onMethodCall: ${call.method}")
        when (call.method) {
            Const.kINMethodAuthenticate -> {
                if (call.arguments !is Map<*, *>) return
                // A second authenticate replaces the stored Result; the earlier call is first
                // answered as cancelled.
                if (authenticateResult != null) sendAuthenticateResult(false, "Cancelled")
                authenticateResult = result
                // Argument casts or an interactor not yet given an activity throw here; the stored
                // Result gets the error and is cleared, so a later prompt callback cannot answer
                // it a second time.
                try {
                    biometricInteractor.authenticate(call.arguments as Map<*, *>)
                } catch (e: Exception) {
                    authenticateResult?.error("flutter.platform.error", "Error while signData invoking ${e.localizedMessage
                        ?: e.toString()}", null)
                    authenticateResult = null
                }
            }
            Const.kINMethodGetSupportedBiometrics -> {
                try {
                    // Before onAttachedToActivity the manager is uninitialized, so this throws and
                    // the caller receives the error instead.
                    result.success(biometricInteractor.getSupportedBiometrics())
                } catch (e: Exception) {
                    result.error("flutter.platform.error", "Error while initData invoking ${e.localizedMessage
                        ?: e.toString()}", null)
                }
            }
            Const.kINMethodGetEnrolledBiometrics -> {
                try {
                    result.success(biometricInteractor.getEnrolledBiometrics())
                } catch (e: Exception) {
                    result.error("flutter.platform.error", "Error while initData invoking ${e.localizedMessage
                        ?: e.toString()}", null)
                }
            }
            else -> Log.d(Const.LOG_TAG, "Method ${call.method} not implemented")
        }
    }


    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        Log.d(Const.LOG_TAG, "onAttachedToActivity")
        binding.addOnNewIntentListener(this)
        // The cast throws if the host activity is not a FragmentActivity, which BiometricPrompt
        // requires.
        activity = binding.activity as FragmentActivity
        biometricInteractor.init(activity)
    }


    override fun onDetachedFromActivityForConfigChanges() {}

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // Rebuilds the prompt around the recreated activity and registers the intent listener
        // again.
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {}
    override fun onNewIntent(intent: Intent): Boolean {
        return true
    }


    /**
     * For example (false, "Cancelled") replies {isSuccess=false, errorCode=Cancelled} and (true,
     * null) replies {isSuccess=true} without an errorCode key.
     */
    override fun sendAuthenticateResult(isSuccess: Boolean, errorCode: String?) {
        Log.d(Const.LOG_TAG, "isSuccess: $isSuccess")
        val result = HashMap<String, Any?>()
        result[Const.kArgOutIsSuccess] = isSuccess
        if (errorCode != null) {
            result[Const.kArgOutErrorCode] = errorCode
        }
        authenticateResult?.success(result)
        // Clearing keeps each Result answered once; later outcomes with nothing pending are
        // dropped by the safe call.
        authenticateResult = null
    }
}
