/*
 * Drives the biometric channel through DartSide against Robolectric's biometric shadows. The list
 * methods must follow what the shadow BiometricManager says it can authenticate. authenticate must
 * stay unreplied until the shadow prompt finishes, then turn success or the error code into a
 * result map.
 */
package ru.zaltelix

import android.hardware.biometrics.BiometricManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BiometricChannelTest {
    private val channel = "flutter_plugin_biometric"
    private val dart = DartSide(Robolectric.buildActivity(MainActivity::class.java).setup().get())
    private val prompt = mapOf("title" to "Sign in", "subtitle" to "Zaltelix", "description" to "Touch the sensor", "cancel" to "Cancel")

    /**
     * Changing this shadow changes what the channel sees on its next call, since lists() queries
     * afresh.
     */
    private fun biometrics(): ShadowBiometricManager = Shadow.extract(
        RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java))

    /**
     * Pairs supported with enrolled, so one assertion checks both.
     */
    private fun lists() = listOf(dart.call(channel, "supportedBiometrics").value, dart.call(channel, "enrolledBiometrics").value)

    @Test
    fun supportedAndEnrolledFollowTheHardware() {
        assertEquals(listOf(listOf("finger"), listOf("finger")), lists())
        biometrics().setCanAuthenticate(false)
        assertEquals(listOf(emptyList<String>(), emptyList<String>()), lists())
        biometrics().setCanAuthenticate(true)
        // With this authenticator type the channel still reports the finger sensor but no enrolled
        // finger.
        biometrics().setAuthenticatorType(11)
        assertEquals(listOf(listOf("finger"), emptyList<String>()), lists())
    }

    /**
     * The reply must still be empty after the call; finish then ends the prompt, and idling the
     * main looper delivers the result.
     */
    private fun authenticate(finish: () -> Unit): Reply {
        val reply = dart.call(channel, "authenticate", prompt)
        assertFalse(reply.replied)
        finish()
        ShadowLooper.idleMainLooper()
        return reply
    }

    @Test
    fun authenticateRepliesHowThePromptEnded() {
        assertEquals(mapOf("isSuccess" to true), authenticate { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }.value)
        // Error 13 must map to Cancelled and 7 to LockedOut; the message text does not appear in
        // the result.
        assertEquals(mapOf("isSuccess" to false, "errorCode" to "Cancelled"),
            authenticate { ShadowBiometricPrompt.authenticateCurrentSessionWithError(13, "Cancel") }.value)
        assertEquals(mapOf("isSuccess" to false, "errorCode" to "LockedOut"),
            authenticate { ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts") }.value)
    }

    @Test
    fun authenticateWithoutAKeyRepliesAPlatformError() {
        // Without the cancel label the channel replies with this error code.
        assertEquals("flutter.platform.error", dart.call(channel, "authenticate", prompt - "cancel").errorCode)
    }
}
