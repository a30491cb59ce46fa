// Stand-in for the chat SDK's resource manager (the SDK is outside code with a chat server that
// can't be had here). The screens look their styles up through getResourceId.
package ru.eltebex.common_gui

object EltebexResourceManager {
    private val replacements = mutableMapOf<Int, Int>()

    fun replaceResourceId(from: Int, to: Int) {
        replacements[from] = to
    }

    fun getResourceId(id: Int): Int = replacements[id] ?: id
}
