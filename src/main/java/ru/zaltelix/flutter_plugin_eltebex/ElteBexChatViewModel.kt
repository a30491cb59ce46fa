/*
 * Backs the chat screen in two ways: it remaps the chat SDK's styles to the plugin's styles, and
 * it saves attachments into the public Downloads directory. downLoadFile picks a path by URI
 * scheme. File and content URIs are copied through the ContentResolver into a free file name, and
 * any other scheme is handed to DownloadManager. Both paths pass the supplied name through
 * fileNameIn, which keeps only its last segment and rejects one that resolves outside Downloads.
 * The caller gets back a string resource id to show.
 */
package ru.zaltelix.flutter_plugin_eltebex

import android.app.DownloadManager
import android.content.ContentResolver
import android.net.Uri
import android.os.Environment
import androidx.lifecycle.ViewModel
import java.io.File
import java.io.FileOutputStream
import ru.eltebex.common_gui.EltebexResourceManager
import ru.eltebex.common_sdk.entity.exceptions.EltebexDataNotFoundException

class ElteBexChatViewModel(private val contentResolver: ContentResolver,
                           private val downloadManager: DownloadManager
) : ViewModel() {
    /**
     * Maps three chat-screen style ids from the SDK to the plugin's own styles via
     * EltebexResourceManager.replaceResourceId; the activity calls this right after starting the
     * chat.
     */
    fun setChatStyle() {
        mapOf(
            ru.eltebex.chat_gui.R.style.Eltebex_Chat_Screen_Loading_Page to R.style.EltebexPlugin_Chat_Screen_Loading_Page,
            ru.eltebex.chat_gui.R.style.Eltebex_Chat_Screen to R.style.EltebexPlugin_Chat_Screen,
            ru.eltebex.chat_gui.R.style.Eltebex_Chat_Screen_Messages_Page to R.style.EltebexPlugin_Chat_Screen_Messages_Page
        ).forEach {
            EltebexResourceManager.replaceResourceId(
                it.key, it.value
            )
        }
    }

    /**
     * Returns R.string.download_started once the copy finishes or the request is enqueued, and
     * R.string.download_failed for any exception, including an unreadable URI or a name rejected
     * by fileNameIn.
     */
    fun downLoadFile(url: String, name: String): Int {
        try {
            val uri = Uri.parse(url)
            if (uri.scheme == "file" || uri.scheme == "content") {
                // If openInputStream gives null, the elvis below throws, and the catch turns that
                // into the failure string.
                contentResolver.openInputStream(uri)?.use { inputStream ->
                    val downloadsDirectory = Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    var newFile = File(downloadsDirectory, fileNameIn(downloadsDirectory, name))
                    val fileBaseName = newFile.nameWithoutExtension
                    val fileExtension = newFile.extension
                    var i = 0
                    // Pick the first free name by appending a counter
                    while (newFile.exists()) {
                        i++
                        var newFileNameWithoutExtension = "$fileBaseName $i"
                        // Keeps base, dot and extension within 255 characters by swapping an
                        // over-long base for its hash code plus the counter.
                        if (newFileNameWithoutExtension.length + fileExtension.length > 254) {
                            newFileNameWithoutExtension = fileBaseName.hashCode().toString() + " " + i
                        }
                        // Without an extension the counter is appended bare, so notes becomes
                        // notes 1.
                        newFile = File(downloadsDirectory, if (fileExtension.isNotEmpty()) {
                            "$newFileNameWithoutExtension.${newFile.extension}"
                        } else {
                            newFileNameWithoutExtension
                        })
                    }
                    // The copy targets a name that did not exist when the loop last checked it.
                    FileOutputStream(newFile).use { outputStream ->
                        inputStream.copyTo(outputStream)
                    }
                } ?: throw EltebexDataNotFoundException("Can't read file: $url")
            } else {
                // Only the validated name is used as the destination, while the notification title
                // below shows the name as supplied.
                val fileName = fileNameIn(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    name
                )
                // Allows Wi-Fi or mobile data and metered networks, but not roaming, and shows a
                // notification while the download runs.
                downloadManager.enqueue(DownloadManager.Request(uri)
                    .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
                    .setTitle(name)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                    .setAllowedOverMetered(true)
                    .setAllowedOverRoaming(false)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName))
            }
            // On the DownloadManager path this means only that the request was queued, not that
            // the file has arrived.
            return R.string.download_started
        } catch (e: Exception) {
            return R.string.download_failed
        }
    }

    /**
     * Takes the last path segment, so ../x/a.txt gives a.txt. It then throws
     * IllegalArgumentException if that segment's canonical parent is not the directory, as with
     * .., . or an empty name.
     */
    private fun fileNameIn(directory: File, name: String): String {
        val fileName = File(name).name
        if (File(directory, fileName).canonicalFile.parentFile != directory.canonicalFile) {
            throw IllegalArgumentException("Invalid file name: $name")
        }
        return fileName
    }
}
