/*
 * Stands in for Dart in tests. call sends a method call into the activity's Flutter engine as if
 * it came from Dart and returns a Reply that records the answer. received lists what the platform
 * side sent back. Both go through the engine's DartExecutor.
 */
package ru.zaltelix

import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.shadows.ShadowLooper

/**
 * Plays the Dart side of the app's channels through the engine's messenger.
 */
class DartSide(private val activity: FlutterFragmentActivity) {
    /**
     * Lets Java callers omit the arguments.
     */
    @JvmOverloads
    fun call(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        activity.flutterEngine.dartExecutor.handleMessageFromDart(channel, MethodCall(method, arguments), reply)
        // Runs the work posted to the main thread, so synchronous handlers have replied on return;
        // handlers waiting on user input leave replied false.
        ShadowLooper.idleMainLooper()
        return reply
    }

    /** What the platform side has sent to Dart on the channel, oldest first. */
    fun received(channel: String): List<MethodCall> = activity.flutterEngine.dartExecutor.sentToDart(channel)
}

class Reply : MethodChannel.Result {
    var replied = false
    var value: Any? = null
    var errorCode: String? = null
    var notImplemented = false

    override fun success(result: Any?) {
        replied = true
        value = result
    }

    /**
     * Keeps only the code; the message and details are dropped.
     */
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        replied = true
        this.errorCode = errorCode
    }

    override fun notImplemented() {
        replied = true
        notImplemented = true
    }

    /**
     * notImplemented wins over error, and error over value; success(null) prints null.
     */
    override fun toString() = when {
        notImplemented -> "notImplemented"
        errorCode != null -> "error $errorCode"
        replied -> value.toString()
        else -> "no reply"
    }
}
