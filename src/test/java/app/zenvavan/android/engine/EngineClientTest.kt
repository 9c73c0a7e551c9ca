/*
 * Runs a real EngineClient against a BridgeService created under Robolectric. They link over the
 * bridge's loopback engine port, and the client authenticates with the engine_token the bridge
 * keeps in its prefs. Each test runs the client's runForever on a daemon thread, polls the
 * service's fields with until, and shuts the client down in a finally block. The tests cover the
 * probe and an audio test, the lost-engine report, a refused token, the hotspot name, call audio
 * that can't start, and the muted microphone.
 */
package app.zenvavan.android.engine

import android.app.Application
import android.content.Intent
import android.media.AudioManager
import android.net.wifi.SoftApConfiguration
import android.net.wifi.WifiManager
import app.zenvavan.android.BridgeService
import app.zenvavan.android.EngineLink
import app.zenvavan.protocol.FrameReader
import app.zenvavan.protocol.FrameWriter
import app.zenvavan.protocol.Secure
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowSystemClock
import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import java.time.Duration
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class EngineClientTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A fresh service for each test, created in start and destroyed in stop.
     */
    private lateinit var controller: ServiceController<BridgeService>
    private lateinit var bridge: BridgeService

    @Before
    fun start() {
        controller = Robolectric.buildService(BridgeService::class.java).create()
        bridge = controller.get()
    }

    @After
    fun stop() {
        controller.destroy()
    }

    /**
     * Polls every 50 ms for up to 10 s, then asserts once more. A timeout therefore fails on the
     * condition's last value.
     */
    private fun until(what: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!what() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue(what())
    }

    /**
     * Returns the newest diagnostic entry, read under DIAG's lock. With null it picks the newest
     * entry carrying a device field; otherwise it picks the newest whose test field matches.
     */
    private fun diag(test: String?) = synchronized(BridgeService.DIAG) {
        BridgeService.DIAG.lastOrNull { if (test == null) it.has("device") else it.optString("test") == test }
    }

    @Test
    fun engineLinksWithTheTokenAnswersTheProbeAndRunsAudioTests() {
        val token = bridge.prefs.prefs.getString("engine_token", null)!!
        val engine = EngineClient(app, token)
        thread(isDaemon = true) { engine.runForever() }
        try {
            until { bridge.engine.connected }
            // The bridge probes a new engine at once.
            until { diag(null) != null }
            assertEquals(EngineClient.VERSION, bridge.engineVersion)

            // runTest is handed to the bridge's executor, not called from the test thread.
            bridge.bridge.execute { bridge.runTest("test_capture", listOf(0), 200) }
            until { diag("test_capture") != null }
            assertEquals("voice_call", diag("test_capture")!!.getString("method"))
            // The result is kept before the flag is cleared for the next test.
            until { !bridge.testRunning }
        } finally {
            engine.shutdown()
        }
    }

    @Test
    fun aLostEngineIsNotedAndTheSystemLogSinceIsReportedOnceOneLinksAgain() {
        val token = bridge.prefs.prefs.getString("engine_token", null)!!
        val first = EngineClient(app, token)
        thread(isDaemon = true) { first.runForever() }
        until { bridge.engineVersion == EngineClient.VERSION }
        // Waiting for an empty task on the executor lets the bridge finish its work on the new
        // link before the clock moves.
        bridge.bridge.submit {}.get()
        // Moving the shadow clock 25 s ahead before shutdown is what gives the "Engine lost after
        // 25 s" log line its figure.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(25))
        first.shutdown()
        until { bridge.reports.systemLogSince > 0 }
        assertTrue(synchronized(BridgeService.LOG) { BridgeService.LOG.any { "Engine lost after 25 s" in it } })

        val second = EngineClient(app, token)
        thread(isDaemon = true) { second.runForever() }
        try {
            // Only the second link sends the queued report. The test scans the loaded report array
            // for an entry of kind engine_lost_system_log.
            until { bridge.reports.load().let { q -> (0 until q.length()).any { q.getJSONObject(it).getString("kind") == "engine_lost_system_log" } } }
        } finally {
            second.shutdown()
        }
    }

    @Test
    fun engineWithAnotherTokenIsRefused() {
        // The engine's handshake on the bridge's engine port, once with another token, then with the bridge's.
        fun link(token: String): Socket {
            // Dials the engine port up to 50 times, 100 ms apart, in case the service isn't
            // listening yet. firstNotNullOf throws if every attempt fails.
            val s = (1..50).firstNotNullOf {
                runCatching { Socket(InetAddress.getLoopbackAddress(), EngineLink.PORT) }.getOrNull() ?: null.also { Thread.sleep(100) }
            }
            s.soTimeout = 5000
            Secure.clientHandshake(FrameReader(s.getInputStream()), FrameWriter(s.getOutputStream()), token.toByteArray(), "engine", JSONObject())
            return s
        }
        // With the wrong token, clientHandshake throws an IOException carrying this message, and
        // the bridge never marks the engine as connected.
        assertEquals("this phone doesn't hold the pairing key", assertThrows(IOException::class.java) { link("not the token") }.message)
        assertFalse(bridge.engine.connected)
        // use closes the socket once connected has been seen.
        link(bridge.prefs.prefs.getString("engine_token", null)!!).use { until { bridge.engine.connected } }
    }

    /**
     * Runs body with a linked engine. It waits until the bridge reports the client's version, and
     * it shuts the client down even when body fails.
     */
    private fun linked(body: () -> Unit) {
        val engine = EngineClient(app, bridge.prefs.prefs.getString("engine_token", null)!!)
        thread(isDaemon = true) { engine.runForever() }
        try {
            until { bridge.engineVersion == EngineClient.VERSION }
            body()
        } finally {
            engine.shutdown()
        }
    }

    @Test
    fun theEngineNamesThePhonesHotspotToTheBridge() {
        val wifi = app.getSystemService(WifiManager::class.java)!!
        wifi.setSoftApConfiguration(SoftApConfiguration.Builder().setSsid("Bridge hotspot").build())
        // A sticky broadcast stays available to receivers that register later, so the bridge can
        // still read it once the engine links.
        app.sendStickyBroadcast(Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13))
        linked {
            until { bridge.hotspotSsid == "Bridge hotspot" }
        }
    }

    @Test
    fun callAudioThatCantStartIsReportedAndStops() {
        // Makes every AudioTrack.play throw IllegalStateException, so startAudio can't start
        // playback.
        ShadowAudioTrack.enableIllegalStateOnPlay(true)
        linked {
            // owner is set on the same executor thread that runs startAudio, so it is set before
            // startAudio reads it.
            bridge.bridge.execute { bridge.owner = "phone"; bridge.startAudio() }
            until { synchronized(BridgeService.LOG) { BridgeService.LOG.any { "Engine error: Call audio couldn't start" in it } } }
            until { !bridge.audioOn }
        }
    }

    @Test
    fun theBridgePhonesMicrophoneIsMutedWhileCallAudioRuns() {
        val audio = app.getSystemService(AudioManager::class.java)!!
        linked {
            bridge.bridge.execute { bridge.owner = "phone"; bridge.startAudio() }
            // The mute follows startAudio, and stopAudio lifts it.
            until { audio.isMicrophoneMute }
            bridge.bridge.execute { bridge.stopAudio() }
            until { !audio.isMicrophoneMute }
        }
    }
}
