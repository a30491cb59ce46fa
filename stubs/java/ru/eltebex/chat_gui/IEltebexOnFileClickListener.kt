// Stand-in for the chat SDK's file click listener (the SDK is outside code with a chat server that
// can't be had here).
package ru.eltebex.chat_gui

import ru.eltebex.chat_sdk.entity.EltebexFile

interface IEltebexOnFileClickListener {
    fun onFileClick(eltebexFile: EltebexFile)
}
