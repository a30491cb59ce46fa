/*
 * Contract for the biometric work behind the channel, with a factory function returning the sole
 * implementation.
 */
package fenlarel.biometric.plugin.flutter_plugin_biometric

import androidx.fragment.app.FragmentActivity

interface BiometricInteractor {
    fun init(activity: FragmentActivity)
    fun setListeners(callback: APICallbacks)
    fun authenticate(args: Map<*, *>)
    fun getSupportedBiometrics(): List<String>
    fun getEnrolledBiometrics(): List<String>
}

/**
 * Named like the interface, so callers write BiometricInteractor() and never see the internal
 * class.
 */
fun BiometricInteractor(): BiometricInteractor = BiometricInteractorImpl()
