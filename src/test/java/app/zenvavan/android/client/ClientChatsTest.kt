/*
 * Checks the order and filtering of the conversation list, then that opening a chat tells the
 * bridge to mark its texts read.
 */
package app.zenvavan.android.client

import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClientChatsTest {
    private val bridge = LoopbackBridge(ByteArray(32) { (it * 3).toByte() })

    @After
    fun close() = bridge.close()

    @Test
    fun conversationListShowsPinnedFirstHidesSpamAndBlockedAndOpeningAChatMarksItReadOnTheBridge() {
        val screen = ClientAppScreen(bridge)
        // A smaller top value means Ali's row is laid out above Sara's.
        assertTrue(screen.shown("Ali").top < screen.shown("Sara").top)
        // A null lookup means no shown text matches the sender 5555, nor Reza on the next line.
        assertNull(screen.texts()["5555"])
        assertNull(screen.texts()["Reza"])

        screen.tap("Sara")
        screen.shown("Lunch?")
        // The ids array is compared as JSON text, so it must hold the number 2, giving [2] rather
        // than ["2"].
        assertEquals(JSONArray().put(2).toString(), bridge.frame("sms_read").getJSONArray("ids").toString())
    }
}
