/*
 * Pairs the second phone over a LoopbackBridge, starts ClientService and turns call audio on. The
 * client, unable to record, must send a frame of 320 zero samples and post notification 53 with
 * the no-microphone title. Five frames of 320 samples are then sent and played until ClientAudio
 * counts five and its queue is empty. Audio off must stop the player.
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Call audio over the link, on a second phone not allowed to record. */
@RunWith(RobolectricTestRunner::class)
class ClientAudioTest {
    private val bridge = LoopbackBridge(ByteArray(32) { (it * 19).toByte() })

    @After
    fun close() = bridge.close()

    @Test
    fun bridgeAudioIsPlayedAndSilenceGoesBackWithoutMicrophone() {
        val app = RuntimeEnvironment.getApplication()
        bridge.pair(app)
        Robolectric.buildService(ClientService::class.java).create()
        bridge.frame("sms_sync")

        bridge.send(JSONObject().put("t", "audio").put("on", true))
        val sent = await("the second phone's audio") { bridge.audio.poll() }
        // 320 zero samples are one frame of silence, sent in place of microphone input.
        assertEquals(List(320) { 0.toShort() }, sent.pcm.toList())
        val alert = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(53)
        assertEquals(app.getString(R.string.client_alert_no_mic_title), alert.extras.getString(Notification.EXTRA_TITLE))

        repeat(5) { bridge.writer!!.sendAudio(ShortArray(320) { 1000 }) }
        // The queue is checked while holding its monitor, and both conditions must hold at once
        // before the wait ends.
        await("the bridge's audio played") {
            (ClientAudio.received == 5 && synchronized(ClientAudio.queue) { ClientAudio.queue.isEmpty() }).takeIf { it }
        }
        bridge.send(JSONObject().put("t", "audio").put("on", false))
        await("audio off") { (!ClientAudio.running && ClientAudio.track == null).takeIf { it } }
    }
}
