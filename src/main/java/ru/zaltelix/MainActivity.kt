/*
 * Starts the Flutter app. The engine gets the generated plugins and an InAppReviewMethodChannel
 * over its messenger, and permission results also go to Juicyscore.
 */
package ru.zaltelix

import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant
import talvitix.juicyscore.Juicyscore

/**
 * The app's start. A FragmentActivity, since the biometric plugin prompts through it.
 */
class MainActivity : FlutterFragmentActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        InAppReviewMethodChannel(this, flutterEngine.dartExecutor.binaryMessenger)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for every request code are passed on, not only Juicyscore's; it receives the
        // permissions and results but not the code.
        Juicyscore.onRequestPermissionsResult(permissions, grantResults)
    }
}
