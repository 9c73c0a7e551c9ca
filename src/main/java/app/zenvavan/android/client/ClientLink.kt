package app.zenvavan.android.client

import android.os.Build
import android.widget.Toast
import app.zenvavan.android.FrameServerLambda7
import app.zenvavan.android.R
import app.zenvavan.protocol.Frame
import app.zenvavan.protocol.FrameReader
import app.zenvavan.protocol.FrameWriter
import app.zenvavan.protocol.Secure
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.concurrent.thread

/**
 * the link to the phone: one session dials a host, shakes hands and reads
 * frames until the connection drops
 */
class ClientLink(val prefs: ClientPrefs, val net: ClientNet) {

    /** ends the current pause, so the next dial starts right away */
    fun wake() {
        // Cleared before the notify, so a sleeper that wakes finds no hold-off left for the next
        // dial.
        holdOffMs = 0L
        synchronized(waiter) { (waiter as Object).notifyAll() }
    }

    /** sleeps up to [ms] unless woken; a pause that used up the hold-off clears it */
    fun pause(ms: Long) {
        synchronized(waiter) {
            try {
                (waiter as Object).wait(ms)
            } catch (_: InterruptedException) {
            }
        }
        // Only a pause the length of the current hold-off clears it, whether or not it was woken
        // early; a shorter pause leaves the hold-off for later.
        if (ms == holdOffMs) holdOffMs = 0L
    }

    /** the live session's socket and writer; send() uses the writer */
    @Volatile var writer: FrameWriter? = null
    @Volatile var socket: Socket? = null
    /** pause() sleeps on it, wake() cuts the sleep short */
    val waiter = Object()
    /** extra wait before the next dial, set when the phone turns this device away */
    @Volatile var holdOffMs = 0L

    val out: ExecutorService = Executors.newSingleThreadExecutor()
    @Volatile var running = true
    /** the host of the live session */
    @Volatile var host: String? = null

    /** queues a json frame {t: type, fields...} for the phone; dropped when no session is up */
    fun send(type: String, vararg fields: Pair<String, Any?>) {
        val w = writer ?: return
        val obj = JSONObject().put("t", type)
        // A null value becomes JSONObject.NULL, so the key is still sent instead of being dropped.
        for ((k, v) in fields) obj.put(k, v ?: JSONObject.NULL)
        // The single-thread executor keeps frames in call order and off the caller's thread; the
        // outer runCatching also swallows a rejected submit.
        runCatching { out.execute { runCatching { w.send(obj) }.onFailure { Client.log("send $type fails: ${it.message}") } } }
    }

    fun onJson(obj: JSONObject) {
        when (obj.optString("t")) {
            "hello" -> {
                // the hosts the phone told us to keep: the first remembered one stays
                // first, the phone's list follows, then the old list
                val fromPhone = obj.optJSONArray("hosts")?.let { arr -> List(arr.length()) { arr.getString(it) } }
                // For example, remembered [a, b] and phone [c] assign [a, c, a, b]; repeats are
                // left to the hosts setter.
                if (fromPhone != null) prefs.hosts = prefs.hosts.take(1) + fromPhone + prefs.hosts
                Client.main.post {
                    Client.refused = null
                    if (Client.reconnecting) {
                        Client.reconnecting = false
                        Client.main.removeCallbacks(Client.giveUp)
                        Client.log("link back during the call")
                    }
                    PhoneKey.everConnected = true
                    Client.main.removeCallbacks(PhoneKey.lost)
                    if (PhoneKey.lostAlerted) {
                        PhoneKey.lostAlerted = false
                        val title = Client.app.getString(R.string.client_alert_back_title)
                        val text = Client.app.getString(R.string.client_alert_back_text, PhoneKey.peer())
                        PhoneKey.post(51, title, text, false)
                    }
                    Client.engine = obj.optBoolean("engine")
                    obj.optString("device").takeIf { it.isNotEmpty() }?.let {
                        Client.prefs.sp.edit().putString("peer", it).apply()
                    }
                    obj.optJSONArray("networks")?.let { arr ->
                        val networks = List(arr.length()) { arr.getString(it) }
                        Client.prefs.sp.edit().putString("networks", networks.joinToString("\n")).apply()
                    }
                    Client.log("hello from the bridge: engine ${Client.engine}")
                    ClientSync.features = obj.optJSONArray("features")
                        ?.let { arr -> List(arr.length()) { arr.getString(it) }.toSet() }
                        ?: emptySet()
                    // The tag is null when no pairing key is stored, and register still runs with
                    // it.
                    val tag = Client.prefs.pairingKey
                        ?.let { Secure.pairingKeyBytes(it) }
                        ?.let { Secure.pushTag(it) }
                    Client.store.post { ClientPush.register(tag) }
                    Client.service?.updateNotification()
                    Client.changed()
                }
                return
            }
            "error" -> {
                // refusals that will not change on a quick redial
                when (obj.optString("code")) {
                    "replaced", "license", "subscription" -> holdOffMs = 60_000L
                }
                // The error still goes to the main thread after setting any hold-off.
                Client.main.post { Client.onMessage(obj) }
                return
            }
            "pong" -> return
        }
        Client.main.post { Client.onMessage(obj) }
    }

    /** one connection from dial to drop; false when it never got past the handshake */
    fun session(host: String, key: ByteArray): Boolean {
        val sock = Socket()
        // bind to the wifi so the session does not ride mobile data
        net.wifi?.let { runCatching { it.bindSocket(sock) } }
        val t0 = System.currentTimeMillis()
        try {
            // Three seconds to connect; the port defaults to 47100 unless the prefs hold one.
            sock.connect(InetSocketAddress(host, prefs.sp.getInt("port", 47100)), 3000)
        } catch (_: IOException) { runCatching { sock.close() }; return false }
        socket = sock; sock.tcpNoDelay = true
        val reader = FrameReader(sock.getInputStream())
        val w = FrameWriter(sock.getOutputStream())
        try {
            sock.soTimeout = 5000  // a stalled handshake must not hang the session
            val sp = prefs.sp
            // a stable id for this device, made on first use
            val device = sp.getString("device", null)
                ?: UUID.randomUUID().toString().also { sp.edit().putString("device", it).apply() }
            Secure.clientHandshake(reader, w, key, "main", JSONObject()
                .put("name", Build.MODEL).put("platform", "android")
                .put("device", device)
                .put("features", JSONArray(listOf("multicall", "filters"))))
        } catch (e: Exception) {
            runCatching { sock.close() }
            Client.log("handshake with $host failed: ${e.message}")
            // Only this exact message counts as a missing key, with a 30 s hold-off.
            if (e.message == "this phone doesn't hold the pairing key") {
                holdOffMs = 30_000L
                Client.main.post { Client.status = R.string.client_key_missing; Toast.makeText(Client.app, Client.app.getString(R.string.client_key_missing), Toast.LENGTH_LONG).show() }
                return false
            }
            // a phone that asks for an update will refuse every quick redial too
            if (e.message?.contains("update", true) == true) {
                holdOffMs = 60_000L
                Client.main.post { Client.status = R.string.client_status_needs_update; Toast.makeText(Client.app, Client.app.getString(R.string.client_status_needs_update), Toast.LENGTH_LONG).show() }
            }
            return false
        }
        // Once the handshake is done, a read silent for 20 s throws and ends the session.
        sock.soTimeout = 20_000
        writer = w; this.host = host
        // slide the connected host to the front so the next dial tries it first
        prefs.hosts = listOf(host) + prefs.hosts
        log@ run { Client.log("connected to $host in ${System.currentTimeMillis() - t0} ms") }
        // Sends a one-byte data frame each second on its own thread, stopping when running goes
        // false or an interrupt breaks its sleep.
        val pinger = thread(name = "client-ping") {
            while (running) {
                runCatching { synchronized(w) { w.write(3, 1, byteArrayOf(1)) } }
                val slept = runCatching { Thread.sleep(1_000) }.isSuccess
                if (!slept) break
            }
        }
        val keepalive = thread(name = "client-keepalive") { FrameServerLambda7(18, this, w).invoke() }
        var why = "closed"
        try {
            // Data frames from the phone are read and ignored.
            while (running) when (val f = reader.read()) {
                is Frame.Json -> onJson(f.message)
                is Frame.Audio -> ClientAudio.onFrame(f)
                is Frame.Data -> Unit
            }
        } catch (e: Exception) { why = "${e.javaClass.simpleName}: ${e.message}" }
        // The writer is cleared first so send() drops frames from here on, then the pinger stops
        // and the socket closes.
        writer = null; this.host = null; pinger.interrupt(); keepalive.interrupt(); runCatching { sock.close() }
        Client.log("disconnected: $why")
        Client.main.post { Client.onClosed() }
        // True for any session that passed the handshake, however it ended.
        return true
    }
}
