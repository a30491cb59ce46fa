package ru.zaltelix

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLooper

/**
 * The README's start: launches MainActivity and plays the Dart side of each channel, printing
 * the replies. Run with `mvn -q test -Dtest=StartExample`.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = DartSide(activity)
        println("supportedBiometrics -> ${dart.call("flutter_plugin_biometric", "supportedBiometrics")}")
        println("enrolledBiometrics -> ${dart.call("flutter_plugin_biometric", "enrolledBiometrics")}")
        val authenticate = dart.call("flutter_plugin_biometric", "authenticate",
            mapOf("title" to "Sign in", "subtitle" to "Zaltelix", "description" to "Touch the sensor", "cancel" to "Cancel"))
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        ShadowLooper.idleMainLooper()
        println("authenticate, then a successful touch -> $authenticate")
        println("in_app_review_available -> ${dart.call("in_app_review_method_channel", "in_app_review_available")}")
        println("in_app_review_request -> ${dart.call("in_app_review_method_channel", "in_app_review_request")}")
    }
}
