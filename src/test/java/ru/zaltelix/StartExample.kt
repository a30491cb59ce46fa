/*
 * Each call goes through DartSide, so its Reply is printed after the main looper has run.
 * authenticate is the exception: it stays open until the shadow prompt succeeds. The chat
 * configuration is sent before OPEN_CHAT, whose started intent is taken from the shadow activity
 * instead of being run. Scoring init uses a stubbed domain list and every callback flag, and its
 * queries run right after it.
 */
package ru.zaltelix

import androidx.room.Room
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLooper
import ru.eltebex.chat_sdk.data.EltebexChatDatabase
import ru.eltebex.chat_sdk.data.repository.form.entity.DbForm
import talvitix.juicyscore.DeviceUtils

/**
 * The README's start: launches MainActivity and plays the Dart side of each channel, printing
 * the replies; then saves two forms in the chat SDK's form store and reads them back.
 * Run with `mvn -q test -Dtest=StartExample`.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = DartSide(activity)
        println("supportedBiometrics -> ${dart.call("flutter_plugin_biometric", "supportedBiometrics")}")
        println("enrolledBiometrics -> ${dart.call("flutter_plugin_biometric", "enrolledBiometrics")}")
        // Not replied yet here; the reply is filled in once idling the looper delivers the
        // successful touch.
        val authenticate = dart.call("flutter_plugin_biometric", "authenticate",
            mapOf("title" to "Sign in", "subtitle" to "Zaltelix", "description" to "Touch the sensor", "cancel" to "Cancel"))
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        ShadowLooper.idleMainLooper()
        println("authenticate, then a successful touch -> $authenticate")
        println("in_app_review_available -> ${dart.call("in_app_review_method_channel", "in_app_review_available")}")
        println("in_app_review_request -> ${dart.call("in_app_review_method_channel", "in_app_review_request")}")
        // Sets the company, channel and client phone for the chat before it is opened.
        dart.call("flutter_plugin_eltebex", "SET_CHAT_CONFIGURATION",
            mapOf("companyId" to "company-1", "channelId" to "channel-1", "clientPhoneNumber" to "79001234567"))
        dart.call("flutter_plugin_eltebex", "OPEN_CHAT", mapOf("clientName" to "Ivan", "appTheme" to "DarkTheme"))
        // Robolectric records started activities instead of launching them; the !! fails if
        // OPEN_CHAT started none.
        val chat = shadowOf(activity).nextStartedActivity
        println("OPEN_CHAT started ${chat.component!!.className}")
        // Prints each extra the chat screen would receive, keyed by name.
        chat.extras!!.keySet().forEach { println("  $it = ${chat.extras!!.get(it)}") }

        DeviceUtils.domains = arrayOf("scoring.invalid") // the domain check stays off the network
        println("init -> ${dart.call("juicy_score_flutter", "init", mapOf("apiKey" to "demo-key", "regionDomain" to "eu",
            "dns" to true, "onInitComplete" to true, "onDomainErrors" to true, "onDisallowedDomainRequest" to true))}")
        // Queried right after init with no page callback simulated, so they show the state before
        // the page reports anything.
        for (method in listOf("getVersionCode", "getJuicyScoreVersion", "isWebError", "getToken")) {
            println("$method -> ${dart.call("juicy_score_flutter", method)}")
        }
        Thread.sleep(1000) // the domain check runs on its own thread
        println("juicy_score_flutter, Dart received -> ${dart.received("juicy_score_flutter")}")

        // Built in memory, so the saved forms vanish once it is closed below.
        val database = Room.inMemoryDatabaseBuilder(activity, EltebexChatDatabase::class.java).allowMainThreadQueries().build()
        database.formDao().save(DbForm("form-1", "user-1", "{\"name\":\"Anna\"}", false))
        database.formDao().save(DbForm("form-2", "user-1", "{}", true))
        println("forms -> ${database.formDao().get("form-1")}, ${database.formDao().get("form-2")}")
        database.close()
    }
}
