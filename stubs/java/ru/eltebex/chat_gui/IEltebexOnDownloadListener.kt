// Stand-in for the chat SDK's download listener (the SDK is outside code with a chat server that
// can't be had here).
package ru.eltebex.chat_gui

interface IEltebexOnDownloadListener {
    fun onDownload(url: String, name: String)
}
