/*
 * These Robolectric tests launch MainActivity from a chosen intent with preferences seeded
 * beforehand, then check what the app stores, starts or shows. The Compose UI is driven by reading
 * every text node's bounds through texts() and sending a press and then a release at the centre of
 * the node the test wants. Every test that starts the activity goes through launch(), which
 * registers external storage and runs the activity's full setup. Preferences are written before
 * the start because the activity reads them during setup.
 */
package app.zenvavan.android

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.security.keystore.AndroidKeyStoreStandIn
import android.os.Looper
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.zenvavan.android.client.Client
import app.zenvavan.server.AccountServer
import app.zenvavan.android.ui.AppState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The application the activity runs in, whose preferences the tests seed and then read back.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Maps each text on screen to its bounds. When two nodes show the same text, toMap keeps the
     * later one. Unmerged nodes are used so each text keeps its own bounds, not those of a parent
     * button.
     */
    private fun ImageComposeScene.texts(): Map<String, Rect> {
        // Runs the main-thread work queued by the last click before rendering, so the map reflects
        // the new state rather than the previous frame.
        shadowOf(Looper.getMainLooper()).idle()
        render()
        // A node with several text entries contributes one map entry for each of them.
        return semanticsOwners
            .flatMap { it.getAllSemanticsNodes(mergingEnabled = false) }
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text to node.boundsInRoot } }
            .toMap()
    }

    /** Starts the app as Android would, with the phone's shared storage (a bridge's home reads it on resume). */
    private fun start(intent: Intent) = launch(intent).get()

    /**
     * Returns the controller rather than the activity, so a test can pause and resume the activity
     * later.
     */
    private fun launch(intent: Intent): ActivityController<MainActivity> {
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("storage")
        // setClass aims the intent at MainActivity while keeping its action and data. setup() then
        // drives the activity through create, start and resume.
        return Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup()
    }

    /** Starts the app as a bridge that has chosen its role, signed in to the account server or not. */
    private fun bridge(signedIn: Boolean, intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): MainActivity {
        // commit() writes synchronously, so the role is already stored when the activity reads it
        // during setup.
        app.getSharedPreferences("bridge", Context.MODE_PRIVATE).edit().putString("role", "bridge").commit()
        // The token's value is never checked here. Signing out just means leaving it unset.
        if (signedIn) app.getSharedPreferences("account", Context.MODE_PRIVATE).edit().putString("token", "t").commit()
        return start(intent)
    }

    @Test
    fun firstStartAsksTheRoleAndTheBridgeShowsItsWalkthrough() {
        // No role is stored yet, so the first screen offers the role choice.
        val activity = start(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
        val scene = activity.composeScene!!
        val bridge = scene.texts().getValue(activity.getString(R.string.role_bridge))
        // A tap is a press and then a release at the same point.
        scene.sendPointerEvent(PointerEventType.Press, bridge.center)
        scene.sendPointerEvent(PointerEventType.Release, bridge.center)

        assertEquals("bridge", app.getSharedPreferences("bridge", Context.MODE_PRIVATE).getString("role", null))
        // Signed out: the call audio walkthrough comes first.
        assertNotNull(scene.texts()[activity.getString(R.string.setup_title)])
    }

    /**
     * Fixes the screen size so the top bar's position, and with it the pixel cut-off below, stays
     * the same on every run.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun signedInBridgeReachesItsSettingsFromTheTopBarAndChoosesTheLanguage() {
        val activity = bridge(signedIn = true)
        val scene = activity.composeScene!!
        scene.texts()
        // The settings button is found as the leftmost clickable merged node whose top lies above
        // 80 pixels and whose bounds are not empty. minBy throws if no node matches.
        val settings = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }
            .filter { it.config.contains(androidx.compose.ui.semantics.SemanticsActions.OnClick) && it.boundsInRoot.top < 80f && !it.boundsInRoot.isEmpty }
            .minBy { it.boundsInRoot.left }.boundsInRoot
        scene.sendPointerEvent(PointerEventType.Press, settings.center)
        scene.sendPointerEvent(PointerEventType.Release, settings.center)
        assertNotNull(scene.texts()[activity.getString(R.string.screen_settings)])
        // The language chosen there becomes the app's language.
        for (label in listOf(R.string.settings_language_title, R.string.language_persian)) {
            val at = scene.texts().getValue(activity.getString(label)).center
            scene.sendPointerEvent(PointerEventType.Press, at)
            scene.sendPointerEvent(PointerEventType.Release, at)
        }
        // Persian must now be the application's own locale list, set through LocaleManager.
        assertEquals(android.os.LocaleList.forLanguageTags("fa"), app.getSystemService(android.app.LocaleManager::class.java)!!.applicationLocales)
    }

    @Test
    fun signedInBridgeHomeShowsTheNextSetupStepAndItOpensTheSettingsItNames() {
        // The home reads the phone's state on resume: what Android has granted comes before the call audio.
        shadowOf(app).grantPermissions(*(AppState.REQUIRED + AppState.OPTIONAL).toTypedArray())
        // Together with the granted permissions, this exemption from battery optimisation lets the
        // home move on to the call audio steps.
        shadowOf(app.getSystemService(android.os.PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        val activity = bridge(signedIn = true)
        val scene = activity.composeScene!!
        val texts = scene.texts()
        // No engine and no Developer options yet: the call audio setup starts there.
        assertNotNull(texts[activity.getString(R.string.setup_devopts_title)])
        val open = texts.getValue(activity.getString(R.string.setup_action_open))
        scene.sendPointerEvent(PointerEventType.Press, open.center)
        scene.sendPointerEvent(PointerEventType.Release, open.center)
        // The open button must start the device info settings screen.
        assertEquals("android.settings.DEVICE_INFO_SETTINGS", shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun advancedSharesTheDiagnosticsReportAndCopiesTheAdbCommand() {
        val activity = bridge(signedIn = false)
        // A known line is written to the log first, so the shared report can be searched for it.
        BridgeService.log("engine probe")
        activity.shareDiagnostics()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val report = org.json.JSONObject((chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!)
        assertTrue(report.getJSONArray("log").toString().contains("engine probe"))

        activity.copyAdbCommand()
        val clip = activity.getSystemService(android.content.ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // Only the start of the command is checked, up to the package path lookup.
        assertTrue(clip.startsWith("adb shell 'CLASSPATH=\$(pm path app.zenvavan.android"))
    }

    @Test
    fun wakeTestWithoutAnActiveLicenceIsRefused() {
        // Role, voip token and account token are all stored, so the only thing the account lacks
        // is the licence.
        app.getSharedPreferences("bridge", Context.MODE_PRIVATE).edit().putString("role", "bridge").putString("voip_token", "v").commit()
        app.getSharedPreferences("account", Context.MODE_PRIVATE).edit().putString("token", "t").commit()
        val activity = start(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
        // The bridge service runs for the length of the test and is destroyed in finally, even if
        // an assertion fails.
        val bridge = Robolectric.buildService(BridgeService::class.java).create()
        try {
            // The settings page's wake test button.
            MainActivityActions(activity, 5).invoke()
            // The refusal is reported as a toast, and this reads the latest one.
            assertEquals(activity.getString(R.string.wake_test_no_subscription), ShadowToast.getTextOfLatestToast())
        } finally {
            bridge.destroy()
        }
    }

    @Test
    fun startOnBootSwitchIsStoredAndTurnsTheBridgeOff() {
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("storage")
        val activity = bridge(signedIn = false)
        // getBoolean defaults to true below, so the check passes only if false was actually
        // stored.
        activity.setEnabled(false)
        assertEquals(false, app.getSharedPreferences("bridge", Context.MODE_PRIVATE).getBoolean("start_on_boot", true))
        // Switching the bridge off also stops its service.
        assertEquals(BridgeService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        activity.setEnabled(true)
        assertEquals(true, activity.state.enabled)
        // Switching it back on starts the service again.
        assertEquals(BridgeService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun choosingTheBridgeStartsItsServiceAndASwitchedOffBridgeStaysOff() {
        // A token is stored but no role, so the role choice appears while the account is already
        // signed in.
        app.getSharedPreferences("account", Context.MODE_PRIVATE).edit().putString("token", "t").commit()
        val controller = launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
        val activity = controller.get()
        val scene = activity.composeScene!!
        val bridge = scene.texts().getValue(activity.getString(R.string.role_bridge))
        scene.sendPointerEvent(PointerEventType.Press, bridge.center)
        scene.sendPointerEvent(PointerEventType.Release, bridge.center)
        // The service is built from the intent the role choice started, so a real bridge is
        // running for the rest of the test.
        val service = Robolectric.buildService(BridgeService::class.java, shadowOf(app).nextStartedService).create()
        try {
            // Back in the app, the home shows the running bridge's status.
            controller.pause().resume()
            assertNotNull(scene.texts()[activity.getString(R.string.ios_not_connected)])
            activity.setEnabled(false)
            // The queue is cleared so the check below sees only the starts made by the next
            // resume.
            shadowOf(app).clearStartedServices()
            controller.pause().resume()
            // A bridge that has been switched off must not be started again on resume.
            assertEquals(null, shadowOf(app).nextStartedService)
        } finally {
            service.destroy()
        }
    }

    @Test
    fun anUpdateTheServerRequiresComesBeforeEverythingElse() {
        val server = AccountServer().start()
        try {
            // The release record has both latest and minimum set to 9.0.
            server.release = org.json.JSONObject().put("latest", "9.0").put("minimum", "9.0").put("url", "https://example.invalid/app.apk")
            // Points the app at the local server for its release check.
            app.getSharedPreferences("account", Context.MODE_PRIVATE).edit().putString("server_url", server.url).commit()
            val activity = start(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
            // The app fetches the release record as it comes to the front; the gate follows.
            val title = activity.getString(R.string.update_required_title)
            // The release fetch does not finish within setup, so the screen is polled every 100 ms
            // for up to 10 seconds.
            val deadline = System.currentTimeMillis() + 10_000
            while (activity.composeScene!!.texts()[title] == null && System.currentTimeMillis() < deadline) Thread.sleep(100)
            val texts = activity.composeScene!!.texts()
            assertNotNull(texts[title])
            // While the update gate shows, the role choice is hidden.
            assertEquals(null, texts[activity.getString(R.string.role_bridge)])
        } finally {
            server.stop()
        }
    }

    @Test
    fun accountLinkOpensTheAccountPage() {
        val activity = bridge(signedIn = true, Intent(Intent.ACTION_VIEW, Uri.parse("zenvavan://account")))
        assertNotNull(activity.composeScene!!.texts()[activity.getString(R.string.screen_account)])
        // The flag is cleared once the account page has been opened.
        assertEquals(false, activity.openAccount)
    }

    @Test
    fun pairingLinkMakesASecondPhoneAndStoresTheKeyOnceConfirmed() {
        val key = "q3Vh1z0-mO_7xkP2aLr9cT4wYb8nEe6uJs5dGf1hKiA"
        AndroidKeyStoreStandIn.install()
        // The pairing link carries the key, the host and a name. It sets the role to client at
        // once, before anything is confirmed.
        start(Intent(Intent.ACTION_VIEW, Uri.parse("zenvavan://pair?key=$key&host=10.0.0.7&name=Pixel")))
        assertEquals("client", app.getSharedPreferences("bridge", Context.MODE_PRIVATE).getString("role", null))

        // The pairing offer is the latest dialog shown. The key is stored only after its positive
        // button is pressed.
        val offer = ShadowDialog.getLatestDialog() as AlertDialog
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the work queued by the click, so the stored key and hosts can be read straight
        // after.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(key, Client.prefs.pairingKey)
        assertEquals(listOf("10.0.0.7"), Client.prefs.hosts)
    }
}
