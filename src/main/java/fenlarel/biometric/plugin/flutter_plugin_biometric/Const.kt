/*
 * Shared constants: channel method names and argument keys read by the plugin and interactor,
 * prompt error codes compared in the error callback, and keys of the result map sent back to Dart.
 */
package fenlarel.biometric.plugin.flutter_plugin_biometric

import androidx.biometric.BiometricPrompt

object Const {
    const val kINMethodAuthenticate = "authenticate"
    /**
     * These strings are what Dart sends as the method name, which differs from the Kotlin method
     * names.
     */
    const val kINMethodGetSupportedBiometrics = "supportedBiometrics"
    const val kINMethodGetEnrolledBiometrics = "enrolledBiometrics"
    /**
     * Each of these four keys must map to a String, since authenticate casts all of them.
     */
    const val kArgINTitle = "title"
    const val kArgINSubtitle = "subtitle"
    const val kArgINDescription = "description"
    const val kArgINCancel = "cancel"
    /**
     * Compared with the errorCode of onAuthenticationError; both lockouts map to LockedOut, and the
     * negative button and a user cancel both map to Cancelled.
     */
    const val kErrorCodeTooManyAttempts = BiometricPrompt.ERROR_LOCKOUT_PERMANENT
    const val kErrorCodeNegativeButton = BiometricPrompt.ERROR_NEGATIVE_BUTTON
    const val kErrorCodeUserCanceled = BiometricPrompt.ERROR_USER_CANCELED
    const val kErrorCodeTooManyAttemptsTemporary = BiometricPrompt.ERROR_LOCKOUT
    const val kErrorNotEnrolled = BiometricPrompt.ERROR_NO_BIOMETRICS
    const val kOutErrorBiometricCanceled = "canceled"
    const val kOutErrorBiometricTooManyAttemptsTemporary = "too_many_attempts_temporary"
    const val kOutErrorBiometricTooManyAttempts = "too_many_attempts"
    const val LOG_TAG = "plugin_biometric_log"
    /**
     * Keys of the authenticate reply; errorCode appears only when a label exists.
     */
    const val kArgOutIsSuccess = "isSuccess"
    const val kArgOutErrorCode = "errorCode"
}
