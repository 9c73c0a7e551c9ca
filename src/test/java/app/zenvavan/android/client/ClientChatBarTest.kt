/*
 * Opens Sara's chat and taps the call button in its top bar. It then checks that the dial frame
 * sent to the bridge carries the chat's number exactly as the bridge spells it, spaces included.
 */
package app.zenvavan.android.client

import app.zenvavan.android.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClientChatBarTest {
    private val bridge = LoopbackBridge(ByteArray(32) { (it * 11).toByte() })

    @After
    fun close() = bridge.close()

    @Test
    fun chatBarCallButtonDialsTheChatsNumber() {
        val screen = ClientAppScreen(bridge)
        screen.tap("Sara")
        screen.shown("Lunch?")
        screen.tap(screen.app.getString(R.string.client_dial_button))
        assertEquals("+98 912 000 0002", bridge.frame("dial").getString("number"))
    }
}
