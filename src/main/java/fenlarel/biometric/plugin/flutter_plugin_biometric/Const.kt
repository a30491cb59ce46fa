package fenlarel.biometric.plugin.flutter_plugin_biometric

/**
 * Method names and argument keys must match the strings sent over the channel.
 */
object Const {
    const val kINMethodAuthenticate = "authenticate"
    const val kINMethodGetSupportedBiometrics = "supportedBiometrics"
    const val kINMethodGetEnrolledBiometrics = "enrolledBiometrics"
    const val kArgINTitle = "title"
    const val kArgINSubtitle = "subtitle"
    const val kArgINDescription = "description"
    const val kArgINCancel = "cancel"
    /**
     * Compared with the errorCode of onAuthenticationError; 9 and 7 both map to LockedOut, and 13
     * and 10 both map to Cancelled.
     */
    const val kErrorCodeTooManyAttempts = 9
    const val kErrorCodeCancelledByUser = 13
    const val kErrorCodeCancelledByUser2 = 10
    const val kErrorCodeTooManyAttemptsTemporary = 7
    const val kErrorNotEnrolled = 11
    const val kOutErrorBiometricCanceled = "canceled"
    const val kOutErrorBiometricTooManyAttemptsTemporary = "too_many_attempts_temporary"
    const val kOutErrorBiometricTooManyAttempts = "too_many_attempts"
    const val LOG_TAG = "plugin_biometric_log"
    const val kArgOutIsSuccess = "isSuccess"
    const val kArgOutErrorCode = "errorCode"
}
