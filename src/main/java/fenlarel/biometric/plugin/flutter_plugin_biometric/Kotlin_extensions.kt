/*
 * Base64 encoding with Android's DEFAULT flags, which insert line breaks.
 */
package fenlarel.biometric.plugin.flutter_plugin_biometric

import android.util.Base64

fun ByteArray.encodeBase64(): String {
    return Base64.encodeToString(this, Base64.DEFAULT)
}
