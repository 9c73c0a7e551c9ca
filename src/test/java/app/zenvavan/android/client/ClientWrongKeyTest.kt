package app.zenvavan.android.client

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.zenvavan.android.R
import app.zenvavan.android.SecondPhone
import app.zenvavan.android.client.LoopbackBridge.Companion.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** A second phone holding another pairing key than the bridge's. */
@RunWith(RobolectricTestRunner::class)
class ClientWrongKeyTest {
    private val bridge = LoopbackBridge(ByteArray(32) { (it * 3).toByte() })

    @After
    fun close() = bridge.close()

    @Test
    fun wrongKeyIsRefusedAndShownAsSuch() {
        val app = RuntimeEnvironment.getApplication()
        bridge.pair(app, pairingKey = ByteArray(32) { (it * 11).toByte() })
        Robolectric.buildService(ClientService::class.java).create()

        assertEquals("wrong_key", await("the refusal") { Client.refused })
        assertEquals(app.getString(R.string.client_key_missing), ShadowToast.getTextOfLatestToast())
        assertNull(Client.link?.writer)

        // The settings tab of the app as its start shows it tells why.
        val scene = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .apply { setContent { SecondPhone.App(null, {}, {}) } }.composeScene!!
        fun shown(text: String) = await(text) { scene.render(); scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(false) }
            .firstOrNull { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }?.boundsInRoot }
        val tab = shown(app.getString(R.string.screen_settings)).center
        scene.sendPointerEvent(PointerEventType.Press, tab)
        scene.sendPointerEvent(PointerEventType.Release, tab)
        shown(app.getString(R.string.client_refused_key_title))
    }
}
