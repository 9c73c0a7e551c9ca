/*
 * Toggles the setting that hides text bodies, then checks that it is stored in Client.prefs and
 * applied to the next text's notification. Before that, status and device frames from the bridge
 * fill the settings header with the carrier and battery.
 */
package app.zenvavan.android.client

import android.app.Notification
import android.app.NotificationManager
import app.zenvavan.android.R
import app.zenvavan.android.client.LoopbackBridge.Companion.await
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A tall screen, so that the whole settings list is laid out.
@Config(qualifiers = "w411dp-h2400dp")
@RunWith(RobolectricTestRunner::class)
class ClientSettingsTest {
    private val bridge = LoopbackBridge(ByteArray(32) { (it * 3).toByte() })

    @After
    fun close() = bridge.close()

    @Test
    fun hidingTextsIsStoredAndTheNextTextsNotificationHidesItsBody() {
        val screen = ClientAppScreen(bridge)
        screen.tap(screen.app.getString(R.string.screen_settings))
        // The header at the top of the list shows the bridge's carrier and battery.
        bridge.send(JSONObject().put("t", "status").put("engine", true))
        bridge.send(JSONObject().put("t", "device").put("battery", 80).put("carrier", "Irancell"))
        // The header joins the carrier and the formatted client_battery text for 80 with a middle
        // dot.
        screen.shown("Irancell \u00b7 " + screen.app.getString(R.string.client_battery, 80))
        screen.tap(screen.app.getString(R.string.ios_hide_texts))
        // The toggle is read back from the hide_texts key in shared preferences, which gives false
        // if the key was never written.
        assertEquals(true, Client.prefs.shared.getBoolean("hide_texts", false))

        bridge.send(JSONObject().put("t", "sms").put("message", JSONObject().put("id", "9").put("address", "+98 912 000 0002")
            .put("body", "Secret").put("time", 9000).put("box", "in").put("read", false)))
        val notices = shadowOf(screen.app.getSystemService(NotificationManager::class.java))
        val shown = await("the text's notification") { notices.allNotifications.firstOrNull { it.channelId == "client_texts" } }
        // The notification's text is the client_text_hidden string instead of the body Secret.
        assertEquals(screen.app.getString(R.string.client_text_hidden), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }
}
