/*
 * Pairs the second phone, allows Telecom calls and starts ClientService, then sends a ringing call
 * c1. It checks the ack and the Telecom connection's state and caller. It follows notification
 * 41's full-screen intent to ClientCallActivity, taps answer and end there, and checks the frames
 * sent to the bridge and the connection's states. Then a second ringing call is ended by a
 * call-state frame, sent through bridge.attach, that names another owner. That connection must
 * disconnect with ANSWERED_ELSEWHERE.
 */
package app.zenvavan.android.client

import android.app.NotificationManager
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.zenvavan.android.R
import app.zenvavan.android.client.LoopbackBridge.Companion.await
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode

/** A call ringing on the bridge, as the linked second phone takes it through Telecom and its call screen. */
@RunWith(RobolectricTestRunner::class)
class ClientCallTest {
    private val bridge = LoopbackBridge(ByteArray(32) { (it * 5).toByte() })

    @After
    fun close() = bridge.close()

    /**
     * A text shown on several nodes keeps only the bounds of the last one.
     */
    private fun ImageComposeScene.texts(): Map<String, Rect> = semanticsOwners
        .flatMap { it.getAllSemanticsNodes(mergingEnabled = false) }
        .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text to node.boundsInRoot } }
        .toMap()

    /** Taps the button whose icon carries [label]. */
    private fun ImageComposeScene.tap(label: String) {
        // Rendering first makes the semantics tree match the latest state before the search.
        render()
        // first throws if no node's content description holds the label.
        val at = semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = false) }
            .first { label in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }.boundsInRoot.center
        sendPointerEvent(PointerEventType.Press, at)
        sendPointerEvent(PointerEventType.Release, at)
    }

    @Test
    fun bridgeRingArrivesAsSelfManagedCallAnsweredAndEndedFromTheCallScreen() {
        val app = RuntimeEnvironment.getApplication()
        bridge.pair(app)
        shadowOf(app.getSystemService(TelecomManager::class.java)).setCallRequestMode(CallRequestMode.ALLOW_ALL)
        Robolectric.buildService(ClientService::class.java).create()
        bridge.frame("sms_sync")

        bridge.send(JSONObject().put("t", "call").put("state", "ringing").put("direction", "in")
            .put("id", "c1").put("number", "+989123456789").put("name", "Sara"))
        // The client acknowledges the ringing state with the call's id before the Telecom call is
        // checked.
        assertEquals("c1", bridge.frame("ack").getString("id"))
        val call = await("the incoming Telecom call") { Client.connection }
        assertEquals(Connection.STATE_RINGING, call.state)
        // A tel: address's scheme-specific part is the bare number.
        assertEquals("+989123456789" to "Sara", call.address.schemeSpecificPart to call.callerDisplayName)

        // Telecom asks a self-managed call for its own ring screen: the full-screen notification opens the call screen.
        call.onShowIncomingCallUi()
        val ring = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(41)
        // savedIntent is the intent the PendingIntent wraps, which is then used to build the call
        // screen as Android would open it.
        val opened = shadowOf(ring.fullScreenIntent).savedIntent
        assertEquals(ClientCallActivity::class.java.name, opened.component!!.className)
        val screen = Robolectric.buildActivity(ClientCallActivity::class.java, opened).setup().get()
        val scene = screen.composeScene!!
        scene.render()
        assertTrue("Sara" in scene.texts())

        scene.tap(app.getString(R.string.client_call_answer))
        // frame waits until the client sends answer over the link; only then is the connection
        // checked as active.
        bridge.frame("answer")
        assertEquals(Connection.STATE_ACTIVE, call.state)
        bridge.send(JSONObject().put("t", "call").put("state", "active").put("id", "c1").put("bridged", true))
        // activeSince becomes positive once the client has handled the bridge's active, bridged
        // state.
        await("the bridge's active state") { Client.activeSince.takeIf { it > 0 } }

        scene.tap(app.getString(R.string.client_call_end))
        assertEquals("c1", bridge.frame("hangup").getString("id"))
        assertEquals(Connection.STATE_DISCONNECTED, call.state)
        // The screen finishes on its own after the hangup, so this waits instead of asserting at
        // once.
        await("the call screen closing") { screen.isFinishing.takeIf { it } }

        // The next call is answered on another paired phone: the bridge tells this one it was answered elsewhere.
        bridge.send(JSONObject().put("t", "call").put("state", "ringing").put("direction", "in").put("id", "c2").put("number", "+989123456780"))
        // !== waits for a new connection object, not the ended c1 that Client.connection may still
        // hold.
        val next = await("the next incoming Telecom call") { Client.connection?.takeIf { it !== call } }
        // The fields are set on the attached writer before sendCall, so the frame it sends reports
        // c2 active and owned by another phone.
        bridge.attach().apply { callState = "active"; callId = "c2"; bridged = true; owner = "main#Tablet" }.sendCall { }
        await("the end as answered elsewhere") { next.disconnectCause?.takeIf { it.code == DisconnectCause.ANSWERED_ELSEWHERE } }
    }
}
