/*
 * Wraps androidx.biometric for the plugin: init builds the prompt and manager from an activity,
 * authenticate shows the prompt on the main thread, and the two list queries read canAuthenticate
 * for strong biometrics. Prompt outcomes arrive in the callback from createBiometricPrompt and go
 * out through apiCallbacks as a success flag plus an optional error label. Every public method
 * except setListeners reads lateinit fields, so init must run first or the access throws.
 */
package fenlarel.biometric.plugin.flutter_plugin_biometric

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

internal class BiometricInteractorImpl : BiometricInteractor {
    /**
     * Null until setListeners runs; the safe calls below then drop any outcome.
     */
    var apiCallbacks: APICallbacks? = null
    private lateinit var biometricPrompt: BiometricPrompt
    private lateinit var biometricManager: BiometricManager
    private lateinit var activity: FragmentActivity

    override fun init(activity: FragmentActivity) {
        Log.d(Const.LOG_TAG, "init")
        biometricPrompt = createBiometricPrompt(activity)
        biometricManager = BiometricManager.from(activity.applicationContext)
        this.activity = activity
    }

    override fun setListeners(callback: APICallbacks) {
        this.apiCallbacks = callback
    }

    override fun authenticate(args: Map<*, *>) {
        // The casts run on the calling thread, so a missing or non-String argument throws here and
        // reaches the caller's catch before anything is posted.
        val title = args[Const.kArgINTitle] as String
        val subtitle = args[Const.kArgINSubtitle] as String
        val description = args[Const.kArgINDescription] as String
        val cancelTitle = args[Const.kArgINCancel] as String

        // Posting moves the prompt onto the main thread whatever thread called authenticate.
        Handler(Looper.getMainLooper()).post {
            val promptInfo = createPromptInfo(title, subtitle, description, cancelTitle)
            biometricPrompt.authenticate(promptInfo)
        }
    }

    override fun getSupportedBiometrics(): List<String> {
        // Supported means the hardware exists: BIOMETRIC_SUCCESS and BIOMETRIC_ERROR_NONE_ENROLLED
        // both give ["finger"], while no hardware or any other status gives an empty list.
        val canAuthenticateResult = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)

        return when (canAuthenticateResult) {
            BiometricManager.BIOMETRIC_SUCCESS -> listOf("finger")
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> emptyList()
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> listOf("finger")
            else -> emptyList()
        }
    }

    override fun getEnrolledBiometrics(): List<String> {
        // Enrolled only on BIOMETRIC_SUCCESS, so a device with a sensor but no enrolled prints
        // gives [] here yet ["finger"] from getSupportedBiometrics.
        val canAuthenticateResult = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)

        return when (canAuthenticateResult) {
            BiometricManager.BIOMETRIC_SUCCESS -> listOf("finger")
            else -> emptyList()
        }
    }

    private fun createBiometricPrompt(activity: FragmentActivity): BiometricPrompt {
        // The main executor delivers every callback below on the main thread.
        val executor = ContextCompat.getMainExecutor(activity.applicationContext)

        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                Log.d(Const.LOG_TAG, "onAuthenticationError: $errorCode :: $errString")

                // For example ERROR_LOCKOUT and ERROR_LOCKOUT_PERMANENT both send (false,
                // "LockedOut"), ERROR_NEGATIVE_BUTTON sends (false, "Cancelled"), and an unlisted
                // code such as a timeout sends (false, null).
                when (errorCode) {
                    Const.kErrorCodeTooManyAttempts ->
                        apiCallbacks?.sendAuthenticateResult(false, "LockedOut")

                    Const.kErrorNotEnrolled ->
                        apiCallbacks?.sendAuthenticateResult(false, "NotEnrolled")

                    Const.kErrorCodeTooManyAttemptsTemporary ->
                        apiCallbacks?.sendAuthenticateResult(false, "LockedOut")

                    else -> {
                        if (errorCode == Const.kErrorCodeNegativeButton || errorCode == Const.kErrorCodeUserCanceled) {
                            apiCallbacks?.sendAuthenticateResult(false, "Cancelled")
                        } else {
                            apiCallbacks?.sendAuthenticateResult(false, null)
                        }
                    }
                }
            }

            // A rejected finger leaves the prompt open for another try, so no result is sent yet.
            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                Log.d(Const.LOG_TAG, "onAuthenticationFailed")
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                Log.d(Const.LOG_TAG, "onAuthenticationSucceeded")
                apiCallbacks?.sendAuthenticateResult(true, null)
            }
        }

        return BiometricPrompt(activity, executor, callback)
    }

    /**
     * With only BIOMETRIC_STRONG allowed there is no device-credential fallback, so the builder
     * needs the negative button text; build() throws on an empty one.
     */
    private fun createPromptInfo(title: String, subtitle: String, description: String, cancelTitle: String): BiometricPrompt.PromptInfo {
        return BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setDescription(description)
            .setNegativeButtonText(cancelTitle)
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            .build()
    }
}
