/*
 * Callback through which a finished biometric prompt reports its outcome.
 */
package fenlarel.biometric.plugin.flutter_plugin_biometric

interface APICallbacks {
    fun sendAuthenticateResult(isSuccess: Boolean, errorCode: String?)
}
