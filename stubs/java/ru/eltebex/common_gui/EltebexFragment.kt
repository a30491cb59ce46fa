// Stand-in for the chat SDK's base screen (the SDK is outside code with a chat server that can't be
// had here). Returns true from onBackPressed when the screen consumed back itself.
package ru.eltebex.common_gui

import androidx.fragment.app.Fragment

abstract class EltebexFragment : Fragment() {
    open fun onBackPressed(): Boolean = false
}
