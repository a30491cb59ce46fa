/*
 * Hosts the chat UI that the Flutter plugin launches. Constructing the activity installs a new
 * ServiceLocator, and the view model is fetched from it lazily. onCreate applies night mode from
 * the launch intent, sets up back handling, places the chat screen built from the intent's
 * configuration into the container, and then remaps the chat styles. The activity also handles two
 * callbacks from the chat: file clicks open a file viewer on the back stack, and download requests
 * go to the view model and end in a toast.
 */
package ru.zaltelix.flutter_plugin_eltebex

import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import ru.eltebex.chat_gui.IEltebexOnDownloadListener
import ru.eltebex.chat_gui.IEltebexOnFileClickListener
import ru.eltebex.chat_gui.chat.EltebexChatScreen
import ru.eltebex.chat_gui.showfile.EltebexShowFileScreen
import ru.eltebex.chat_sdk.entity.EltebexChatConfiguration
import ru.eltebex.chat_sdk.entity.EltebexFile
import ru.eltebex.common_gui.EltebexFragment

class EltebexChatActivity : AppCompatActivity(), IEltebexOnFileClickListener,
    IEltebexOnDownloadListener {

    /**
     * Runs during construction, so the locator built with this activity is in place before
     * viewModel is first read.
     */
    init {
        ServiceLocator.setInstance(ServiceLocator(this))
    }

    /**
     * First read happens in onCreate through setChatStyle, so later downloads reuse the same
     * instance.
     */
    private val viewModel by lazy {
        ServiceLocator.getInstance().getElteBexChatViewModel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // setDefaultNightMode changes the app-wide default, not just this activity.
        applyTheme()

        // If the top EltebexFragment consumes back, the callback stays enabled. Otherwise it
        // disables itself and re-dispatches, so the default handler closes the activity.
        onBackPressedDispatcher.addCallback {
            val fragments = supportFragmentManager.fragments
            if ((fragments.count() != 0) && fragments.last() is EltebexFragment && (fragments.last() as EltebexFragment).onBackPressed()) {
                // Open screen from back stack
                isEnabled = true
            } else {
                // Close activity
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
            }
        }
        // If the intent carries no configuration, startChat adds nothing and the container stays
        // empty.
        startChat(elteBexConfiguration)
        viewModel.setChatStyle()
    }

    /**
     * Replace leaves only the viewer in the container, and addToBackStack lets the transaction be
     * reversed to bring the chat back.
     */
    override fun onFileClick(eltebexFile: EltebexFile) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, EltebexShowFileScreen.newInstance(eltebexFile))
            .addToBackStack(null).commit()
    }

    override fun onDownload(url: String, name: String) {
        val strId = viewModel.downLoadFile(url, name)
        // Shows the resource text, a newline, then the name, for example the started message
        // followed by photo.jpg.
        Toast.makeText(this, "${getText(strId)}:\n$name", Toast.LENGTH_SHORT).show()
    }

    private fun startChat(elteBexConfiguration: EltebexChatConfiguration?) {
        if (elteBexConfiguration != null) {
            supportFragmentManager.beginTransaction().replace(
                R.id.container, EltebexChatScreen.newInstance(elteBexConfiguration)
            ).commit()
        }
    }

    /**
     * API 33 and later use the typed getParcelableExtra overload and earlier versions use the
     * untyped one; either gives null when the extra is missing.
     */
    private val elteBexConfiguration: EltebexChatConfiguration?
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(FlutterPluginEltebexPlugin.CHAT_CONFIGURATION,
                EltebexChatConfiguration::class.java)
        } else {
            intent.getParcelableExtra(FlutterPluginEltebexPlugin.CHAT_CONFIGURATION)
        }

    private fun applyTheme() {
        // Defaults to light mode, because the plugin puts this extra only when appTheme was
        // supplied.
        val isDarkMode = intent.getBooleanExtra(FlutterPluginEltebexPlugin.IS_DARK_MODE, false)
        AppCompatDelegate.setDefaultNightMode(
            if (isDarkMode) AppCompatDelegate.MODE_NIGHT_YES
            else AppCompatDelegate.MODE_NIGHT_NO
        )
    }
}
