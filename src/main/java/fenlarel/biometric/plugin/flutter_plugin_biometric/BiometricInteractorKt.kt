package fenlarel.biometric.plugin.flutter_plugin_biometric

/**
 * Keeps the implementation internal; each call returns a new instance that still needs init.
 */
fun BiometricInteractor(): BiometricInteractor = BiometricInteractorImpl()
