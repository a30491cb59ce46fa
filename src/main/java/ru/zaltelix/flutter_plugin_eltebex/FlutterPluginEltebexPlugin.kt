/*
 * Bridges Flutter to the native chat through a method channel named flutter_plugin_eltebex. String
 * arguments from both known calls accumulate in one map, so later calls overwrite earlier keys but
 * never remove them. OPEN_CHAT merges its own arguments, builds an EltebexChatConfiguration from
 * the map, and starts EltebexChatActivity with it and an optional dark-mode flag. The context used
 * to start the activity is the current Activity, tracked through the ActivityAware callbacks.
 */
package ru.zaltelix.flutter_plugin_eltebex

import android.content.Context
import android.content.Intent
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import ru.eltebex.chat_sdk.entity.EltebexChatConfiguration

class FlutterPluginEltebexPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    /**
     * Holds the intent extra keys read by EltebexChatActivity, the two method names, and the value
     * compared against appTheme.
     */
    companion object {
        const val CHAT_CONFIGURATION = "CHAT_CONFIGURATION"
        const val SET_CHAT_CONFIGURATION = "SET_CHAT_CONFIGURATION"
        const val OPEN_CHAT = "OPEN_CHAT"
        const val IS_DARK_MODE = "IS_DARK_MODE"
        const val DARK_THEME = "DarkTheme"
    }

    private lateinit var channel: MethodChannel
    private var context: Context? = null
    /**
     * Lives as long as the plugin instance and nothing here clears it, so values from earlier
     * calls carry into later configurations.
     */
    private val elteBexChatConfiguration: MutableMap<String, String> = mutableMapOf()

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_plugin_eltebex")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        context = binding.activity
    }

    override fun onDetachedFromActivity() {
        context = null
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            SET_CHAT_CONFIGURATION -> {
                // A null argument map merges nothing, and the call still succeeds.
                elteBexChatConfiguration.putAll(call.arguments() ?: mutableMapOf())
                result.success(null)
            }

            OPEN_CHAT -> {
                elteBexChatConfiguration.putAll(call.arguments() ?: mutableMapOf())

                val eltebexChatConfiguration = createEltebexChatConfiguration()
                val intent = Intent(
                    context, EltebexChatActivity::class.java
                )
                intent.putExtra(CHAT_CONFIGURATION, eltebexChatConfiguration)
                // IS_DARK_MODE is set only when appTheme is present, and it is true only when
                // appTheme equals DarkTheme.
                elteBexChatConfiguration["appTheme"]?.let {
                    intent.putExtra(IS_DARK_MODE, (it == DARK_THEME))
                }
                context?.startActivity(intent)
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    /**
     * A missing companyId or channelId becomes an empty string. clientPhoneNumber becomes null
     * when absent or not numeric, so 12345 parses but 12-34 does not.
     */
    private fun createEltebexChatConfiguration(): EltebexChatConfiguration {
        return EltebexChatConfiguration(
            companyId = elteBexChatConfiguration["companyId"] ?: "",
            channelId = elteBexChatConfiguration["channelId"] ?: "",
            clientEmail = elteBexChatConfiguration["clientEmail"],
            clientName = elteBexChatConfiguration["clientName"],
            clientPhoneNumber = elteBexChatConfiguration["clientPhoneNumber"]?.toLongOrNull()
        )
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

    /**
     * A configuration change only swaps the activity reference, because the detach-for-config
     * callback leaves the old one in place until this call.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        context = binding.activity
    }
}
