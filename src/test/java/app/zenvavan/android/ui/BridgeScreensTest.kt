/*
 * Drives the bridge app's screens in MainActivity, launched as the launcher does. Before launch, a
 * BridgeService is created, phone permissions are granted, the bridge role is set and an account
 * token is stored. Pages are read as a map from each text to its bounds and tapped by sending a
 * press and a release at a point. Pictures are saved under target/screens. The tests cover home's
 * setup steps and pairing through the QR code read from rendered pixels. They also cover the
 * new-code confirmation, the mute switch, and the walkthrough on a given manufacturer.
 */
package app.zenvavan.android.ui

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.security.keystore.AndroidKeyStoreStandIn
import app.zenvavan.android.SecondPhone
import app.zenvavan.android.client.Client
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.robolectric.shadows.ShadowDialog
import app.zenvavan.android.MainActivity
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.zenvavan.android.BridgeService
import app.zenvavan.android.R
import java.io.File
import org.jetbrains.skia.EncodedImageFormat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowEnvironment

// A phone-sized screen, so that the pages fit.
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class BridgeScreensTest {
    private lateinit var bridge: ServiceController<BridgeService>
    private lateinit var activity: MainActivity
    private lateinit var scene: ImageComposeScene

    @Before
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE)
        // The service is created before the activity, so the activity starts with the bridge
        // already running.
        bridge = Robolectric.buildService(BridgeService::class.java).create()
        // The phone's shared storage, which AppState asks about all-files access.
        ShadowEnvironment.addExternalDir("storage")
        // A signed-in bridge, started as the launcher starts it.
        app.getSharedPreferences("bridge", Context.MODE_PRIVATE).edit().putString("role", "bridge").commit()
        app.getSharedPreferences("account", Context.MODE_PRIVATE).edit().putString("token", "t").commit()
        activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        scene = activity.composeScene!!
    }

    @After
    fun stop() {
        bridge.destroy()
    }

    private fun ImageComposeScene.picture(page: String) =
        File("target/screens").apply { mkdirs() }.resolve("$page.png").writeBytes(render().encodeToData(EncodedImageFormat.PNG)!!.bytes)

    /**
     * Idles the main looper and renders first, so pending state shows. Then it maps each text to
     * its node's bounds. Unmerged nodes give each text its own bounds, and when a text shows
     * twice, toMap keeps the last.
     */
    private fun ImageComposeScene.texts(): Map<String, Rect> {
        shadowOf(Looper.getMainLooper()).idle()
        render()
        return semanticsOwners
            .flatMap { it.getAllSemanticsNodes(mergingEnabled = false) }
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text to node.boundsInRoot } }
            .toMap()
    }

    private fun ImageComposeScene.tap(at: androidx.compose.ui.geometry.Offset) {
        sendPointerEvent(PointerEventType.Press, at)
        sendPointerEvent(PointerEventType.Release, at)
        render()
    }

    /**
     * getValue throws when the text isn't on screen.
     */
    private fun ImageComposeScene.tap(text: String) = tap(texts().getValue(text).center)

    /** The top bar's settings button, as the home page shows it. */
    private fun openSettings() {
        scene.texts()
        // Among clickable nodes with non-empty bounds whose top is within 80 px of the scene's
        // top, taps the one furthest left.
        scene.tap(scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }
            .filter { SemanticsActions.OnClick in it.config && it.boundsInRoot.top < 80f && !it.boundsInRoot.isEmpty }
            .minBy { it.boundsInRoot.left }.boundsInRoot.center)
        scene.picture("settings")
    }

    @Test
    fun homeShowsTheRunningBridgeAndTheSetupStepsAndAStepRunsItsAction() {
        val texts = scene.texts()
        scene.picture("home")
        // The running bridge's status, with no phone paired yet, and the steps this phone still needs.
        assertNotNull(texts[activity.getString(R.string.ios_not_connected)])
        assertNotNull(texts[activity.getString(R.string.subscription_none)])
        scene.tap(activity.getString(R.string.setup_action_remove))
        // Tapping the remove step starts the battery-optimization request.
        assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    @Config(qualifiers = "w411dp-h2000dp")
    fun pairingCardsCodeScannedByASecondPhonePairsItWithThisKey() {
        val state = activity.state
        // A fixed host, so the host read from the code can be checked against Client.prefs.hosts
        // afterwards.
        state.hosts = listOf("10.0.0.7")
        // The bridge's key is a fixed one here, as the test's reader misses about one random code in a hundred.
        state.prefs.prefs.edit().putString("pairing_key", "AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8=").commit()
        // The screen's state takes the stored key directly, so the code drawn is made from that
        // key.
        state.pairingKey = state.prefs.pairingKey
        scene.texts()
        val image = scene.render()
        scene.picture("pairing")
        val bitmap = org.jetbrains.skia.Bitmap.makeFromImage(image)
        val bytes = bitmap.readPixels()!!
        // The scene's pixels come as BGRA; the reader takes ARGB.
        val argb = IntArray(bitmap.width * bitmap.height) { i ->
            (bytes[4 * i + 3].toInt() and 255 shl 24) or (bytes[4 * i + 2].toInt() and 255 shl 16) or
                (bytes[4 * i + 1].toInt() and 255 shl 8) or (bytes[4 * i].toInt() and 255)
        }
        val link = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, argb)))).text

        // The keystore replacement is installed before the dialog's confirm stores the key on the
        // client side.
        AndroidKeyStoreStandIn.install()
        SecondPhone.offerPairing(activity, link)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling lets whatever the confirm queued on the main thread finish before Client.prefs is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(state.pairingKey, Client.prefs.pairingKey)
        assertEquals(listOf("10.0.0.7"), Client.prefs.hosts)
    }

    @Test
    fun newPairingCodeChangesTheKeyOnlyAfterConfirmation() {
        val before = activity.state.prefs.pairingKey
        openSettings()
        scene.tap(activity.getString(R.string.new_code_dialog_title))
        // The first tap only opens the confirmation; the key stays unchanged until the confirm
        // button is tapped.
        assertEquals(before, activity.state.prefs.pairingKey)
        scene.tap(activity.getString(R.string.new_code_confirm))
        shadowOf(Looper.getMainLooper()).idle()
        assertNotEquals(before, activity.state.prefs.pairingKey)
        // The new key is both stored and handed to the screen state.
        assertEquals(activity.state.prefs.pairingKey, activity.state.pairingKey)
    }

    @Test
    fun advancedMuteSwitchIsStored() {
        openSettings()
        scene.tap(activity.getString(R.string.screen_advanced))
        scene.picture("advanced")
        scene.tap(activity.getString(R.string.advanced_mute_mic))
        // One tap stores false. The default of true means a missing key fails the check, so the
        // switch must have written the value.
        assertFalse(activity.state.prefs.prefs.getBoolean("mute_mic", true))
        assertFalse(activity.state.muteMic)
    }

    @Test
    fun walkthroughShowsTheMakersAboutPhoneAndEndsWithDone() {
        // A signed-out bridge on a Xiaomi phone, started as the launcher starts it.
        org.robolectric.shadows.ShadowBuild.setManufacturer("Xiaomi")
        // Removing the token makes this a signed-out start, whatever start wrote.
        RuntimeEnvironment.getApplication().getSharedPreferences("account", Context.MODE_PRIVATE).edit().remove("token").commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        val scene = activity.composeScene!!
        val miui = activity.getString(R.string.guide_m_miui)
        val labels = listOf(activity.getString(R.string.guide_next), activity.getString(R.string.guide_done))
        var sawMiui = false
        // Makes up to eight passes. Each pass reads the texts, notes whether the manufacturer's
        // step has appeared, and presses the first Next or Done. A pass that finds neither button
        // does nothing.
        repeat(8) {
            val texts = scene.texts()
            sawMiui = sawMiui || miui in texts
            val button = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }
                .firstOrNull { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text in labels } } ?: return@repeat
            button.config[SemanticsActions.OnClick].action!!()
        }
        scene.picture("guide")
        assertTrue(sawMiui)
        // Done: the walkthrough gives way to the sign-in.
        assertNotNull(scene.texts()[activity.getString(R.string.signin_send)])
    }
}
