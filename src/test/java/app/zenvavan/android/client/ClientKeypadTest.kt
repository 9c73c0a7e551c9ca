package app.zenvavan.android.client

import app.zenvavan.android.R
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A phone-sized screen, so that the whole keypad and its call button fit.
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class ClientKeypadTest {
    private val bridge = LoopbackBridge(ByteArray(32) { (it * 3).toByte() })

    @After
    fun close() = bridge.close()

    @Test
    fun keypadDialsTheNumberThroughTheBridge() {
        val screen = ClientAppScreen(bridge)
        // Two SIMs on the bridge and none preferred: the keypad shows the first selected and dials on it.
        bridge.send(JSONObject().put("t", "sims").put("sims", JSONArray()
            .put(JSONObject().put("slot", 0).put("name", "Work")).put(JSONObject().put("slot", 1).put("name", "Home"))))
        screen.tap(screen.app.getString(R.string.client_tab_calls))
        screen.shown(screen.app.getString(R.string.ios_sim_label, 1, "Work"))
        "09120000002".forEach { screen.tap(it.toString()) }
        screen.tap(screen.app.getString(R.string.client_dial_button))
        val dial = bridge.frame("dial")
        assertEquals("09120000002", dial.getString("number"))
        assertEquals(0, dial.get("sim"))
    }
}
