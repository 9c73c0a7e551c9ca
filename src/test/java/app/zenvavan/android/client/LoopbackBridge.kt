package app.zenvavan.android.client

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.security.keystore.AndroidKeyStoreStandIn
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.zenvavan.android.BridgeService
import app.zenvavan.android.FrameServer
import app.zenvavan.android.MainActivity
import app.zenvavan.android.R
import app.zenvavan.protocol.Frame
import app.zenvavan.protocol.FrameReader
import app.zenvavan.protocol.FrameWriter
import app.zenvavan.protocol.Secure
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * The bridge's end of the link on this machine's loopback, as ClientServer runs it: Secure's server
 * half with [key] (a refusal goes out as "reject"), its hello with the features of the running
 * bridge app [phone], then frames both ways, a ping answered with a pong. Once [away], it hangs up
 * on every dial. Files channels go to [files], or are turned away with [phone]'s refusal.
 */
class LoopbackBridge(private val key: ByteArray) : Closeable {
    val phone = Robolectric.buildService(BridgeService::class.java).create()
    private val server = ServerSocket(0, 4, InetAddress.getLoopbackAddress())
    /** The JSON frames the second phone sent, in order. */
    val received = LinkedBlockingQueue<JSONObject>()
    /** The call audio the second phone sent. */
    val audio = LinkedBlockingQueue<Frame.Audio>()
    /** How many times the second phone dialled. */
    val dials = AtomicInteger()
    @Volatile var writer: FrameWriter? = null
    @Volatile var away = false
    /** The bridge that serves files channels; without one they are turned away. */
    @Volatile var files: FrameServer? = null
    @Volatile private var socket: Socket? = null

    init {
        thread(name = "test-bridge", isDaemon = true) {
            while (!server.isClosed) runCatching {
                val accepted = server.accept()
                thread(isDaemon = true) { runCatching { accepted.use { s ->
                    val reader = FrameReader(s.getInputStream())
                    val w = FrameWriter(s.getOutputStream())
                    val hello = (reader.read() as Frame.Json).message
                    if (hello.optString("role") == "files") return@use serveFiles(hello, reader, w)
                    dials.incrementAndGet()
                    if (away) return@use
                    socket = s
                    Secure.serverHandshake(hello, reader, w, key)?.let { why ->
                        w.send(JSONObject().put("t", "reject").put("why", why))
                        return@use
                    }
                    w.send(JSONObject().put("t", "hello").put("device", "Bridge phone")
                        .put("features", JSONArray(phone.get().features())))
                    writer = w
                    while (true) when (val f = reader.read()) {
                        is Frame.Json -> if (f.message.optString("t") == "ping") w.send("pong") else received.put(f.message)
                        is Frame.Audio -> audio.put(f)
                        else -> Unit
                    }
                } } }
            }
        }
    }

    /** A files channel, handed to [files] once through the handshake, as ClientServer takes one. */
    private fun serveFiles(hello: JSONObject, reader: FrameReader, w: FrameWriter) {
        if (Secure.serverHandshake(hello, reader, w, key) != null) return
        val server = files ?: return phone.get().refusal()!!.let { w.send("error", "code" to it.first, "msg" to it.second) }
        val slot = "files#" + System.identityHashCode(w)
        server.onConnected(slot, hello, w)
        while (true) when (val f = reader.read()) {
            is Frame.Json -> server.onJson(slot, f.message)
            is Frame.Data -> server.onData(slot, f.bytes)
            else -> Unit
        }
    }

    /** Pairs the second phone with [pairingKey] and points it at this bridge, as pairing leaves the prefs. */
    fun pair(context: Context, pairingKey: ByteArray = key) {
        AndroidKeyStoreStandIn.install()
        ClientPrefs(context).apply {
            this.pairingKey = Base64.getEncoder().encodeToString(pairingKey)
            hosts = listOf(server.inetAddress.hostAddress!!)
            shared.edit().putInt("port", server.localPort).commit()
        }
    }

    fun send(frame: JSONObject) = writer!!.send(frame)

    /** Puts the link in [phone]'s main slot, as ClientServer does once a phone is admitted: the bridge's own frames reach it. */
    fun attach(): BridgeService = phone.get().also { service ->
        val link = FrameServer.Connection(socket!!, writer!!)
        synchronized(service.client.slots) { service.client.slots["main"] = link }
        thread(isDaemon = true) { link.pump() }
    }

    /** The next frame of [type] from the second phone; others are passed over. */
    fun frame(type: String): JSONObject = await(type) {
        generateSequence { received.poll() }.firstOrNull { it.optString("t") == type }
    }

    /** The bridge goes away: the link drops and later dials are hung up on. */
    fun leave() {
        away = true
        writer = null
        socket?.close()
    }

    override fun close() {
        Client.link?.running = false
        Client.link?.wake()
        server.close()
        socket?.close()
        phone.destroy()
    }

    companion object {
        /** Runs the main thread's queue until [probe] gives a value. */
        fun <T> await(what: String, probe: () -> T?): T {
            val end = System.currentTimeMillis() + 30_000
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                probe()?.let { return it }
                Thread.sleep(20)
            }
            throw AssertionError("no $what within 30 s")
        }

        /** The second phone's app as the launcher starts it: its settings tab, once it shows [text]. */
        fun settingsTabShows(text: String) {
            val app = RuntimeEnvironment.getApplication()
            app.getSharedPreferences("bridge", Context.MODE_PRIVATE).edit().putString("role", "client").commit()
            val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
            val scene = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get().composeScene!!
            fun shown(label: String) = await(label) { scene.render(); scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(false) }
                .firstOrNull { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }?.boundsInRoot }
            val tab = shown(app.getString(R.string.screen_settings)).center
            scene.sendPointerEvent(PointerEventType.Press, tab)
            scene.sendPointerEvent(PointerEventType.Release, tab)
            shown(text)
        }
    }
}
