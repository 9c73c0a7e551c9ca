/*
 * Checks that leaving Sara's chat with the back action returns to the conversation list, and that
 * the list stays up when a new text from her number arrives. The test pushes an sms frame through
 * the bridge and finds the posted notification in the Robolectric shadow of NotificationManager.
 */
package app.zenvavan.android.client

import android.app.NotificationManager
import app.zenvavan.android.client.LoopbackBridge.Companion.await
import org.json.JSONObject
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClientChatBackTest {
    private val bridge = LoopbackBridge(ByteArray(32) { (it * 3).toByte() })

    @After
    fun close() = bridge.close()

    @Test
    fun chatLeftWithAndroidsBackStaysClosedAndItsNextTextIsNotified() {
        val screen = ClientAppScreen(bridge)
        // As MainActivity's onResume sets it for the second phone.
        Client.inForeground = true
        screen.tap("Sara")
        screen.shown("Lunch?")
        screen.activity.onBackPressedDispatcher.onBackPressed()
        screen.shown("Hello from Ali")

        bridge.send(JSONObject().put("t", "sms").put("message", JSONObject().put("id", "9").put("address", "+98 912 000 0002")
            .put("body", "Still there?").put("time", 9000).put("box", "in").put("read", false)))
        val notices = shadowOf(screen.app.getSystemService(NotificationManager::class.java))
        // The text's notification is matched by its client_texts channel. The list still showing
        // afterwards means the chat did not reopen.
        await("the text's notification") { notices.allNotifications.firstOrNull { it.channelId == "client_texts" } }
        screen.shown("Hello from Ali")
    }
}
