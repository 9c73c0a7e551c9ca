package app.zenvavan.android.client

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import app.zenvavan.android.R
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
import java.time.Duration

/** A quiet link stays up; the bridge goes away: the second phone keeps dialling, and tells the user once ten seconds pass. */
@RunWith(RobolectricTestRunner::class)
class ClientLinkLossTest {
    private val bridge = LoopbackBridge(ByteArray(32) { (it * 3).toByte() })

    @After
    fun close() = bridge.close()

    @Test
    fun lostBridgeIsRedialledAndAlertedAfterTenSeconds() {
        val app = RuntimeEnvironment.getApplication()
        bridge.pair(app)
        Robolectric.buildService(ClientService::class.java).create()
        bridge.frame("sms_sync")
        // Nothing to say: the phone's keepalive pings, answered with pongs, keep its reads from timing
        // out. The read timeout is cut from 20 s to 8 s, so 20 s here outlast two of them.
        Client.link!!.socket!!.soTimeout = 8_000
        bridge.send(JSONObject().put("t", "pong"))
        Thread.sleep(20_000)
        assertEquals(1, bridge.dials.get())

        bridge.leave()
        await("a redial") { bridge.dials.get().takeIf { it >= 3 } }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertNull(notifications.getNotification(51))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        val alert = notifications.getNotification(51)
        assertEquals(app.getString(R.string.client_alert_lost_title), alert.extras.getString(Notification.EXTRA_TITLE))
    }
}
