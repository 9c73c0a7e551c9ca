/*
 * Drives the second phone's home-screen widget from a loopback bridge under Robolectric. The test
 * creates a widget, pairs the client prefs with the bridge, starts ClientService and waits until
 * the client asks for an SMS sync. It then pushes a device frame and an SMS batch from the
 * bridge's side. It polls the widget's rendered views until the status line and the unread count
 * match the expected strings, and then checks the battery alert.
 */
package app.zenvavan.android.client

import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.widget.TextView
import app.zenvavan.android.R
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

/** The bridge's device status on the second phone's home-screen widget. */
@RunWith(RobolectricTestRunner::class)
class ClientWidgetTest {
    private val bridge = LoopbackBridge(ByteArray(32) { (it * 23).toByte() })

    @After
    fun close() = bridge.close()

    @Test
    fun widgetShowsTheLinkedBridgesStatusAndUnreadCountAndALowBatteryAlerts() {
        val app = RuntimeEnvironment.getApplication()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val widget = widgets.createWidget(ClientWidget::class.java, R.layout.client_widget)
        bridge.pair(app)
        Robolectric.buildService(ClientService::class.java).create()
        // The client's sync request arrives only after the handshake, and the bridge's writer is
        // set by then, so the send calls below have a link to write to.
        bridge.frame("sms_sync")

        bridge.send(JSONObject().put("t", "device").put("battery", 12).put("charging", false).put("signal", 3)
            .put("carrier", "MCI").put("network", "LTE"))
        // The expected line is four parts joined by a middle dot: the connected text, the battery
        // text for 12, then carrier and network. Neither signal nor charging shows in it.
        val status = listOf(app.getString(R.string.ios_connected), app.getString(R.string.client_battery, 12), "MCI", "LTE")
            .joinToString(" · ")
        // await idles the main looper between probes and returns only once the text equals the
        // expected line. It fails after 30 s.
        await("the widget's status") {
            widgets.getViewFor(widget).findViewById<TextView>(R.id.widget_status)!!.text.toString().takeIf { it == status }
        }
        assertEquals("Bridge phone", widgets.getViewFor(widget).findViewById<TextView>(R.id.widget_peer)!!.text.toString())

        // An unread text on the bridge shows as the widget's count.
        bridge.send(JSONObject().put("t", "sms_batch").put("more", false).put("total", 1).put("messages", JSONArray().put(JSONObject()
            .put("id", "1").put("address", "+15550109").put("body", "Hi").put("time", 1000).put("box", "in").put("read", false))))
        await("the unread count") {
            widgets.getViewFor(widget).findViewById<TextView>(R.id.widget_unread)!!.text.toString()
                .takeIf { it == app.getString(R.string.client_widget_unread, 1) }
        }
        // The alert is looked up by its fixed notification id. If nothing was posted under that
        // id, the test fails when it reads alert.extras.
        val alert = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(52)
        assertEquals(app.getString(R.string.client_alert_battery_title), alert.extras.getString(Notification.EXTRA_TITLE))
    }
}
