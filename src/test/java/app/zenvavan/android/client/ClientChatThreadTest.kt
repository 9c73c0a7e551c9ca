/*
 * Types a reply into the first text field of Sara's chat and sends it with the reply button. It
 * then checks the sms_send frame the bridge receives and that the new text appears in the thread.
 */
package app.zenvavan.android.client

import app.zenvavan.android.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClientChatThreadTest {
    private val bridge = LoopbackBridge(ByteArray(32) { (it * 3).toByte() })

    @After
    fun close() = bridge.close()

    @Test
    fun chatThreadSendsTheTypedTextThroughTheLink() {
        val screen = ClientAppScreen(bridge)
        screen.tap("Sara")
        screen.shown("Lunch?")
        screen.type(0, "On my way")
        screen.tap(screen.app.getString(R.string.client_reply))
        val send = bridge.frame("sms_send")
        assertEquals("+98 912 000 0002" to "On my way", send.getString("to") to send.getString("body"))
        screen.shown("On my way")
    }
}
