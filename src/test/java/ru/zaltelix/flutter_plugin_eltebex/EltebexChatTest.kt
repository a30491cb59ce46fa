/*
 * Robolectric tests of the plugin's chat flow: calls sent through DartSide on the plugin channel
 * make MainActivity start an intent, and that intent is fed to a real EltebexChatActivity. The
 * helpers chain in that order. openChat yields the intent, chat builds and resumes the activity
 * from it and records its controller, and screen reads what is on top of the container. download
 * opens a file, clicks the show-file screen's only button and returns the toast this raised. Every
 * activity built through chat is torn down by closeChats, which also runs after each test.
 */
package ru.zaltelix.flutter_plugin_eltebex

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.appcompat.app.AppCompatDelegate
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import ru.eltebex.chat_gui.chat.EltebexChatScreen
import ru.eltebex.chat_gui.showfile.EltebexShowFileScreen
import ru.eltebex.chat_sdk.entity.EltebexChatConfiguration
import ru.eltebex.chat_sdk.entity.EltebexFile
import ru.eltebex.common_gui.EltebexFragment
import ru.eltebex.common_gui.EltebexResourceManager
import ru.zaltelix.DartSide
import ru.zaltelix.MainActivity
import ru.zaltelix.flutter_plugin_eltebex.FlutterPluginEltebexPlugin.Companion.CHAT_CONFIGURATION
import ru.zaltelix.flutter_plugin_eltebex.FlutterPluginEltebexPlugin.Companion.IS_DARK_MODE

/**
 * A screen that always claims back for itself, so a test can check that the activity asks the top
 * screen first and then neither pops nor finishes.
 */
class BackConsumingScreen : EltebexFragment() {
    override fun onBackPressed() = true
}

@RunWith(RobolectricTestRunner::class)
class EltebexChatTest {
    private val channel = "flutter_plugin_eltebex"
    private val downloads get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    /**
     * Every read rewrites file s in the app's files directory with "hi" and returns it, so each
     * copy the download tests check must read "hi".
     */
    private val source get() = File(RuntimeEnvironment.getApplication().filesDir, "s").apply { writeText("hi") }

    /**
     * Builds and resumes a fresh MainActivity, sends OPEN_CHAT with args (by default only
     * companyId "c") and returns the next intent that activity started.
     */
    private fun openChat(args: Map<String, String> = mapOf("companyId" to "c")): Intent {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        DartSide(main).call(channel, "OPEN_CHAT", args)
        return shadowOf(main).nextStartedActivity
    }

    /**
     * Controllers of every chat activity built through chat, kept so closeChats can take each one
     * down.
     */
    private val chats = mutableListOf<ActivityController<EltebexChatActivity>>()

    /**
     * setup runs the activity through create, start and resume, and the controller is recorded
     * before the activity is handed back.
     */
    private fun chat(intent: Intent = openChat()) =
        Robolectric.buildActivity(EltebexChatActivity::class.java, intent).setup().also { chats += it }.get()

    // Each chat activity sets the app-wide night mode, so AppCompat recreates any other one still
    // open with a different mode, and two of them would recreate each other without end.
    @After
    fun closeChats() {
        chats.forEach { it.pause().stop().destroy() }
        // Emptied so that when a test calls closeChats itself, the @After run finds nothing to
        // destroy a second time.
        chats.clear()
    }

    /**
     * The fragment on top of R.id.container, or null when the container holds none.
     */
    private fun EltebexChatActivity.screen() = supportFragmentManager.findFragmentById(R.id.container)

    /**
     * Opens the file as a click in the chat would, lets the main looper run so the show-file
     * screen is in place, then clicks its single touchable view, which asks the activity to
     * download; returns the text of the latest toast.
     */
    private fun EltebexChatActivity.download(url: String, name: String): String {
        onFileClick(EltebexFile(url, name))
        ShadowLooper.idleMainLooper()
        screen()!!.requireView().touchables.single().performClick()
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * Expected toast text: the string resource, a colon, a line break and the file name.
     */
    private fun EltebexChatActivity.toast(id: Int, name: String) = "${getText(id)}:\n$name"

    @Test
    fun openChatStartsChatActivityWithMergedConfiguration() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = DartSide(main)
        val config = { i: Intent -> i.getParcelableExtra(CHAT_CONFIGURATION, EltebexChatConfiguration::class.java) }
        // The stored configuration comes first; the OPEN_CHAT that follows supplies only channelId
        // and clientEmail.
        dart.call(channel, "SET_CHAT_CONFIGURATION", mapOf("companyId" to "c", "channelId" to "a", "clientPhoneNumber" to "79001234567"))
        dart.call(channel, "OPEN_CHAT", mapOf("channelId" to "b", "clientEmail" to "e"))
        var intent = shadowOf(main).nextStartedActivity
        assertEquals(EltebexChatActivity::class.java.name, intent.component!!.className)
        // Merged result: companyId c and the phone string parsed to the Long 79001234567 come from
        // what was stored, b replaces the stored a, e is added, and clientName stays null.
        assertEquals(EltebexChatConfiguration("c", "b", "e", null, 79001234567), config(intent))
        // Without appTheme the dark-mode extra is left out altogether, not set to false.
        assertFalse(intent.hasExtra(IS_DARK_MODE))

        dart.call(channel, "OPEN_CHAT", mapOf("clientPhoneNumber" to "+7 900", "appTheme" to "DarkTheme"))
        intent = shadowOf(main).nextStartedActivity
        // A phone that does not parse, such as "+7 900", gives a null phone while the
        // configuration itself is still built.
        assertNull(config(intent)!!.clientPhoneNumber)
        assertTrue(intent.getBooleanExtra(IS_DARK_MODE, false))
        dart.call(channel, "OPEN_CHAT", mapOf("appTheme" to "LightTheme"))
        // The default of true makes this check fail unless LightTheme really set the extra to
        // false.
        assertFalse(shadowOf(main).nextStartedActivity.getBooleanExtra(IS_DARK_MODE, true))

        // A method the plugin does not know, such as CLOSE_CHAT, is answered as not implemented.
        assertTrue(dart.call(channel, "CLOSE_CHAT").notImplemented)
    }

    @Test
    fun chatActivityShowsChatScreenInNightModeWithPluginStyles() {
        assertTrue(chat(openChat(mapOf("appTheme" to "DarkTheme"))).screen() is EltebexChatScreen)
        closeChats()
        // Read after the activity is gone, so this is AppCompat's process-wide default night mode,
        // not only that activity's.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // Each of the chat screen's style ids must resolve through EltebexResourceManager to the
        // plugin's matching EltebexPlugin style.
        mapOf(
            ru.eltebex.chat_gui.R.style.Eltebex_Chat_Screen to R.style.EltebexPlugin_Chat_Screen,
            ru.eltebex.chat_gui.R.style.Eltebex_Chat_Screen_Loading_Page to R.style.EltebexPlugin_Chat_Screen_Loading_Page,
            ru.eltebex.chat_gui.R.style.Eltebex_Chat_Screen_Messages_Page to R.style.EltebexPlugin_Chat_Screen_Messages_Page
        ).forEach { assertEquals(it.value, EltebexResourceManager.getResourceId(it.key)) }

        chat()
        closeChats()
        // A chat opened without appTheme turns night mode back off, even after a dark one.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        // An intent with no configuration extra leaves the container empty.
        assertNull(chat(Intent(RuntimeEnvironment.getApplication(), EltebexChatActivity::class.java)).screen())
    }

    @Test
    fun fileClickStacksShowFileScreenAndBackUnwinds() {
        val activity = chat()
        val consuming = BackConsumingScreen()
        // add, not replace, so the chat screen stays underneath and is on top again once this one
        // is removed.
        activity.supportFragmentManager.beginTransaction().add(R.id.container, consuming).commitNow()
        // Back goes to the top screen first; because it returns true, the activity neither pops
        // nor finishes.
        activity.onBackPressed()
        assertTrue(activity.screen() === consuming)
        assertFalse(activity.isFinishing)
        activity.supportFragmentManager.beginTransaction().remove(consuming).commitNow()

        activity.onFileClick(EltebexFile("https://example.com/f.pdf", "f.pdf"))
        // Lets the main looper run any pending fragment work before the container is checked.
        ShadowLooper.idleMainLooper()
        assertTrue(activity.screen() is EltebexShowFileScreen)

        // Back with the show-file screen on top returns to the chat screen without finishing; a
        // second back, which the chat screen does not consume, finishes the activity.
        activity.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.screen() is EltebexChatScreen)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun localFileIsCopiedIntoDownloadsUnderAFreeName() {
        val activity = chat()
        val url = Uri.fromFile(source).toString()
        assertEquals(activity.toast(R.string.download_started, "a.txt"), activity.download(url, "a.txt"))
        // The same name is now taken, so this copy gets " 1" before the extension.
        activity.download(url, "a.txt")
        assertEquals("hi", File(downloads, "a.txt").readText())
        assertEquals("hi", File(downloads, "a 1.txt").readText())
    }

    @Test
    fun overlongTakenNameFallsBackToHashedName() {
        // 251 n's plus ".txt" make a 255-character name that already exists. The numbered name
        // would be 257 characters, so the copy is named from base.hashCode() with the same " 1"
        // suffix, while the toast still shows the name asked for.
        val base = "n".repeat(251)
        File(downloads, "$base.txt").createNewFile()
        val activity = chat()
        assertEquals(activity.toast(R.string.download_started, "$base.txt"),
            activity.download(Uri.fromFile(source).toString(), "$base.txt"))
        assertEquals("hi", File(downloads, "${base.hashCode()} 1.txt").readText())
    }

    @Test
    fun outsideNameOrUnreadableUriFails() {
        val activity = chat()
        // ".." would leave the Downloads folder, and a file URI that does not exist cannot be
        // read; both report download_failed and nothing is written to Downloads.
        assertEquals(activity.toast(R.string.download_failed, ".."), activity.download(Uri.fromFile(source).toString(), ".."))
        assertEquals(activity.toast(R.string.download_failed, "b.txt"), activity.download("file:///nowhere/b.txt", "b.txt"))
        assertEquals(listOf<String>(), downloads.list()!!.toList())
    }

    @Test
    fun remoteFileIsEnqueuedWithDownloadManager() {
        val activity = chat()
        // An https URL is not copied but handed to the system DownloadManager as exactly one
        // request for that URI.
        assertEquals(activity.toast(R.string.download_started, "f.pdf"), activity.download("https://example.com/f.pdf", "f.pdf"))
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, manager.requestCount)
        assertEquals(Uri.parse("https://example.com/f.pdf"), shadowOf(manager.getRequest(0)).uri)
    }
}
