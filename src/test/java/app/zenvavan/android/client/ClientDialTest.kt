package app.zenvavan.android.client

import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import app.zenvavan.android.client.LoopbackBridge.Companion.await
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode

/** A call dialled on the second phone, carried by the bridge. */
@RunWith(RobolectricTestRunner::class)
class ClientDialTest {
    private val bridge = LoopbackBridge(ByteArray(32) { (it * 17).toByte() })

    @After
    fun close() = bridge.close()

    @Test
    fun dialGoesToTheBridgeOnTheChosenSimAndEndsWithIt() {
        val app = RuntimeEnvironment.getApplication()
        bridge.pair(app)
        shadowOf(app.getSystemService(TelecomManager::class.java)).setCallRequestMode(CallRequestMode.ALLOW_ALL)
        Robolectric.buildService(ClientService::class.java).create()
        bridge.frame("sms_sync")
        bridge.send(JSONObject().put("t", "sims").put("sims", JSONArray()
            .put(JSONObject().put("slot", 0).put("name", "Home")).put(JSONObject().put("slot", 1).put("name", "Work"))))
        await("the bridge's SIMs") { Client.sims.takeIf { it.size == 2 } }

        Client.dial(app, "+989121112222", 1)
        val dial = bridge.frame("dial")
        assertEquals("+989121112222" to 1, dial.getString("number") to dial.getInt("sim"))
        val call = Client.connection!!
        assertEquals(Connection.STATE_DIALING, call.state)
        assertEquals(ClientCallActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        bridge.send(JSONObject().put("t", "call").put("state", "dialing").put("id", "c7"))
        await("the bridge's call id") { Client.callId.takeIf { it == "c7" } }
        bridge.send(JSONObject().put("t", "call").put("state", "ended").put("id", "c7"))
        await("the end") { (Client.connection == null).takeIf { it } }
        assertEquals(DisconnectCause.REMOTE, call.disconnectCause.code)
    }
}
