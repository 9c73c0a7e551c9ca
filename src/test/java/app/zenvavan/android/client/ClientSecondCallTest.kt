/*
 * Plays a second incoming call through both sides. The test acts as the bridge phone's Telecom: it
 * places shadow Call objects in CompanionCalls.live and calls SecondPhone.changed. Meanwhile the
 * client runs under ClientService, with a Telecom connection for the first call. The test checks
 * that a second caller who gives up becomes a missed-call alert, and that answering from the
 * second call's notification sends an answer frame with that call's id. It also checks that when
 * the first call ends, the one connection carries on with the second caller.
 */
package app.zenvavan.android.client

import android.app.Notification
import android.app.NotificationManager
import android.net.Uri
import android.telecom.Call
import android.telecom.Connection
import android.telecom.TelecomManager
import app.zenvavan.android.CompanionCalls
import app.zenvavan.android.R
import app.zenvavan.android.SecondPhone
import app.zenvavan.android.client.LoopbackBridge.Companion.await
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode

/** A second call ringing on the bridge while the second phone carries the first. */
@RunWith(RobolectricTestRunner::class)
class ClientSecondCallTest {
    private val bridge = LoopbackBridge(ByteArray(32) { (it * 29).toByte() })

    @After
    fun close() {
        // Clearing CompanionCalls.live keeps this test's shadow calls out of later tests.
        CompanionCalls.live.clear()
        bridge.close()
    }

    /** A call in [state] as the bridge phone's Telecom reports it to CompanionCalls. */
    private fun telecom(number: String, state: Int, call: Call = Shadow.newInstanceOf(Call::class.java)) = call.also {
        // Sets the call's state and a tel: handle for the number on the shadow.
        shadowOf(it).setDetails(CallDetailsBuilder.newBuilder().setState(state).setHandle(Uri.fromParts("tel", number, null)).build())
        // addIfAbsent lets the same Call be passed again with a new state without being listed
        // twice.
        CompanionCalls.live.addIfAbsent(it)
        SecondPhone.changed()
    }

    @Test
    fun secondCallIsAnsweredFromItsNotificationAndCarriedOnWhenTheFirstEnds() {
        val app = RuntimeEnvironment.getApplication()
        bridge.pair(app)
        // ALLOW_ALL lets the shadow TelecomManager accept the client's call requests, so
        // Client.connection can be created.
        shadowOf(app.getSystemService(TelecomManager::class.java)).setCallRequestMode(CallRequestMode.ALLOW_ALL)
        Robolectric.buildService(ClientService::class.java).create()
        // Reading sms_sync shows the link is up before the call frame is sent.
        bridge.frame("sms_sync")
        bridge.send(JSONObject().put("t", "call").put("state", "ringing").put("direction", "in")
            .put("id", "c1").put("number", "+989123456789").put("name", "Sara"))
        // await returns Client.connection once the ringing call has given it a value.
        val conn = await("the first call") { Client.connection }
        conn.onAnswer()
        // conn.onAnswer makes the client send an answer frame, read here before the bridge reports
        // the call active.
        bridge.frame("answer")
        bridge.send(JSONObject().put("t", "call").put("state", "active").put("id", "c1").put("bridged", true))
        // The bridge's own frames from here: its Telecom holds the first call.
        bridge.attach().primaryCall = telecom("+989123456789", Call.STATE_ACTIVE)

        // A second caller who gives up while it rings is a missed call.
        val gaveUp = telecom("+989350002222", Call.STATE_RINGING)
        // A second ringing call makes the client send an ack frame; its id names that call.
        bridge.frame("ack")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Notification 42 is the second call's ringing notice; 44, checked below, is the
        // missed-call alert.
        await("the second call's notification") { notifications.getNotification(42) }
        // Removing the ringing call before it goes active is how the caller giving up is reported.
        CompanionCalls.live.remove(gaveUp)
        SecondPhone.changed()
        val missed = await("the missed-call alert") { notifications.getNotification(44) }
        assertEquals(app.getString(R.string.client_missed_title), missed.extras.getString(Notification.EXTRA_TITLE))
        // The missed call also takes down the ringing notice.
        assertNull(notifications.getNotification(42))

        val ali = telecom("+989350001111", Call.STATE_RINGING)
        // The ack's id names Ali's call, so the answer below must carry it.
        val c2 = bridge.frame("ack").getString("id")
        val ring = await("the second call's notification") { notifications.getNotification(42) }
        // single fails unless exactly one action carries the ANSWER_SECOND intent.
        val answer = ring.actions.single { shadowOf(it.actionIntent).savedIntent.action == "app.zenvavan.android.client.ANSWER_SECOND" }
        // The action's saved intent is handed straight to ClientActionReceiver, as a tap on the
        // action would deliver it.
        ClientActionReceiver().onReceive(app, shadowOf(answer.actionIntent).savedIntent)
        assertEquals(c2, bridge.frame("answer").getString("id"))

        // Reusing ali moves the same Call to active instead of adding a third call.
        telecom("+989350001111", Call.STATE_ACTIVE, ali)
        await("the second call answered") { Client.second?.takeIf { it.state == "active" } }
        assertNull(notifications.getNotification(42))
        // The first caller hangs up on the bridge: the one Telecom call goes on with Ali.
        bridge.send(JSONObject().put("t", "call").put("state", "ended").put("id", "c1"))
        // Once the first call ends, Client.callId takes the second call's id from the ack.
        await("the swap") { Client.callId.takeIf { it == c2 } }
        // The connection stays active while its address becomes Ali's number, and Client.second is
        // cleared.
        assertEquals(Connection.STATE_ACTIVE, conn.state)
        assertEquals("+989350001111", conn.address.schemeSpecificPart)
        assertNull(Client.second)
    }
}
