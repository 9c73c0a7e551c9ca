/*
 * Mirrors one incoming call from 09120000005 into the client's store and opens Recents on the
 * calls tab. It taps the call's number and checks that the bridge is asked to dial that same
 * number, unchanged.
 */
package app.zenvavan.android.client

import app.zenvavan.android.R
import app.zenvavan.android.client.LoopbackBridge.Companion.await
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class ClientRecentsTest {
    private val bridge = LoopbackBridge(ByteArray(32) { (it * 5).toByte() })

    @After
    fun close() = bridge.close()

    @Test
    fun recentCallDialsItsNumber() {
        val screen = ClientAppScreen(bridge)
        bridge.send(JSONObject().put("t", "calllog_batch").put("more", false).put("calls", JSONArray().put(JSONObject()
            .put("number", "09120000005").put("time", System.currentTimeMillis()).put("duration", 0).put("type", "in"))))
        // Waiting here keeps the taps from running before the pushed batch has been stored.
        await("the mirrored call log") { runBlocking { Client.store.recentCalls() }.takeIf { it.isNotEmpty() } }
        screen.tap(screen.app.getString(R.string.client_tab_calls))
        screen.tap(screen.app.getString(R.string.ios_recents))
        screen.tap("09120000005")
        assertEquals("09120000005", bridge.frame("dial").getString("number"))
    }
}
