/*
 * Accepts client app connections on LAN interfaces, requires protocol version 2, runs a key-based
 * handshake with a per-address limit on wrong keys, and maps each connection to a named slot. Link
 * slots receive one pairing link and are closed. Files slots are served directly by FileServer,
 * with upload bytes streamed in through onData. Every other slot is reported to the BridgeService,
 * and its JSON goes to the bridge executor. A files slot's writer is also its key into
 * files.uploads, so onConnected must register it before onJson or onData can reach the file
 * server, and onDisconnected must remove it.
 */
package app.zenvavan.android

import android.os.Build
import android.os.Environment

import app.zenvavan.android.ui.lanAddresses
import app.zenvavan.android.ui.lanInterfaces
import app.zenvavan.protocol.FrameReader
import app.zenvavan.protocol.FrameWriter
import app.zenvavan.protocol.Secure

import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.abs

import org.json.JSONArray
import org.json.JSONObject

/**
 * Server for the client apps: pairing links, main, widget, push, notify and file channels.
 * Audio frames from a main client are metered and handed to the engine via the listener.
 */
class ClientServer(
    private val pairingKey: () -> String?,
    private val refusal: () -> Pair<String, String>?,
    private val notifyCode: (String) -> String?,
    private val spendNotifyCode: (String) -> Boolean,
    val files: FileServer,
    private val listener: BridgeService
) : FrameServer("client", 47100, null) {
    /**
     * secret is the handshake key for link clients, and pairLink is what they receive once
     * connected; taken is set after the link has been sent.
     */
    class LinkOffer(val secret: ByteArray, val pairLink: String, val expires: Long) {
        @Volatile var taken = false
    }

    /**
     * Cleared by the first link connection, with or without an offer, so one offer serves at most
     * one link client.
     */
    @Volatile var linkOffer: LinkOffer? = null

    override val readTimeoutMs = 15_000

    /**
     * Only addresses owned by a LAN interface are accepted; if enumerating the interfaces throws,
     * the address is refused.
     */
    override fun acceptsOn(address: InetAddress) = runCatching {
        lanInterfaces().any { net -> net.inetAddresses.toList().any { it == address } }
    }.getOrDefault(false)

    /**
     * Link clients skip refusal; any other client is admitted only while refusal() returns null.
     */
    override fun admit(hello: JSONObject): Pair<String, String>? =
        if (hello.optString("role") == "link") null else refusal()

    /**
     * Only v == 2 passes; a lower or higher version gets a message naming which phone needs
     * updating.
     */
    override fun authenticate(hello: JSONObject): String? =
        if (hello.optString("t") != "hello") "expected hello"
        else if (hello.optInt("v") < 2)
            "Update Zenvavan on this phone: it is older than the app on the phone with the SIM."
        else if (hello.optInt("v") > 2)
            "Update Zenvavan on the phone with the SIM: it is older than the app on this phone."
        else null

    /**
     * Per address, the times of recent "wrong pairing key" failures; secure prunes entries older
     * than 60 seconds.
     */
    private val strikes = ConcurrentHashMap<InetAddress, MutableList<Long>>()

    override fun secure(hello: JSONObject, r: FrameReader, w: FrameWriter, address: InetAddress): String? {
        val now = System.currentTimeMillis()
        val attempts = strikes.getOrPut(address) { mutableListOf() }
        synchronized(attempts) {
            attempts.removeAll { it < now - 60_000 }
            // For example, five wrong keys within the last minute block every role, link included,
            // before any handshake runs.
            if (attempts.size >= 5) return "Too many wrong pairing keys from this device. Try again in a minute."
        }
        if (hello.optString("role") == "link") {
            val offer = linkOffer ?: return "no computer is being connected"
            if (offer.expires <= now) return "no computer is being connected"
            // Link handshakes use the offer's secret, and their failures are never recorded as
            // strikes.
            return Secure.serverHandshake(hello, r, w, offer.secret)
        }
        val notify = hello.optString("role") == "notify"
        // A notify channel authenticates with its one-time code instead of the pairing key.
        val code = if (notify) notifyCode(hello.optString("kid")) ?: return "expired code" else null
        // A notify code's bytes take the place of the pairing key.
        val key = code?.toByteArray() ?: Secure.pairingKeyBytes(pairingKey()) ?: return "no pairing key"
        val error = Secure.serverHandshake(hello, r, w, key)
        // Only this exact error counts as a strike; other handshake errors do not add to the
        // limit.
        if (error == "wrong pairing key") {
            val failed = strikes.getOrPut(address) { mutableListOf() }
            synchronized(failed) { failed.add(now) }
        }
        if (error != null) return error
        // The one-time code is spent only after a successful handshake.
        if (code != null && !spendNotifyCode(code)) return "expired code"
        return null
    }

    private val fileSlots = AtomicInteger()
    private val fileWriters = ConcurrentHashMap<String, FrameWriter>()

    /**
     * Link and files slots get a fresh counter suffix, so several can be open at once, while
     * widget, push and notify use one fixed name shared by every connection of that role.
     */
    override fun slotOf(hello: JSONObject) = when (hello.optString("role")) {
        "link" -> "link#${fileSlots.incrementAndGet()}"
        "files" -> "files#${fileSlots.incrementAndGet()}"
        "widget" -> "widget"
        "push" -> "push"
        "notify" -> "notify"
        else -> {
            // A main slot per device name, else per platform; an iOS client without a
            // device name uses the plain main slot.
            val device = hello.optString("device").filter { it.isLetterOrDigit() || it == '-' }.take(40)
            // Example: device "My Phone!" becomes "MyPhone", giving "main#MyPhone"; platform
            // "android" with no device gives "main#android"; a missing platform defaults to "ios"
            // and gives "main".
            val kind = hello.optString("platform", "ios").filter { it.isLetterOrDigit() }.take(16)
            when {
                device.isNotEmpty() -> "main#$device"
                kind.isNotEmpty() && kind != "ios" -> "main#$kind"
                else -> "main"
            }
        }
    }

    /** Upload bytes of a files channel are written straight to the open upload's output. */
    override fun onData(slot: String, bytes: ByteArray) {
        // The slot's writer is the key to its open upload; data with no upload is dropped.
        val upload = fileWriters[slot]?.let { files.uploads[it] } ?: return
        if (upload.failure != null) return
        try {
            // Example: with size 100 and 90 received, a 20-byte chunk fails the upload and
            // discards it, and later data is ignored because failure is set.
            if (upload.received + bytes.size > upload.size) throw IOException("More bytes than announced")
            upload.stream.write(bytes)
            upload.received += bytes.size
        } catch (e: IOException) {
            upload.failure = e.message ?: e.toString(); upload.discard()
        }
    }

    override fun onConnected(slot: String, hello: JSONObject, writer: FrameWriter) {
        // A link connection only delivers the pending link, then clears the offer and disconnects.
        if (slot.startsWith("link")) {
            linkOffer?.let {
                writer.send("pair", "link" to it.pairLink, "name" to Build.MODEL)
                it.taken = true
            }
            linkOffer = null
            disconnect(slot)
            return
        }
        if (slot.startsWith("files")) {
            // Registered before the hello so that later JSON and data on this slot reach the file
            // server.
            fileWriters[slot] = writer
            writer.send(JSONObject()
                .put("t", "hello").put("v", 2)
                .put("access", Environment.isExternalStorageManager())
                // Announces streaming uploads (see onData).
                .put("upload", true))
            return
        }
        // The client's advertised features, collected into a set; missing means empty.
        val clientFeatures = hello.optJSONArray("features")?.let { a ->
            (0 until a.length()).map { a.optString(it) }.toSet()
        } ?: emptySet()
        val name = hello.optString("name", "client")
        val platform = hello.optString("platform", "ios")
        val isMain = slot == "main" || slot.startsWith("main#")
        // Only main slots are recorded as peers.
        if (isMain) listener.peers[slot] = BridgeService.Peer(name, platform, clientFeatures)
        if (slot == "widget") {
            writer.send(JSONObject().put("t", "hello").put("v", 2)
                .put("device", Build.MANUFACTURER + " " + Build.MODEL))
            listener.bridge.execute { listener.sendWidget(slot) }
            return
        }
        if (slot == "notify") {
            writer.send(JSONObject().put("t", "hello").put("v", 2)
                .put("features", JSONArray(listener.features())))
            return
        }
        // The audio format announced here matches onAudio's metering: pcm16 at 16000 Hz in 20 ms
        // frames.
        writer.send(JSONObject().put("t", "hello").put("v", 2)
            .put("device", Build.MANUFACTURER + " " + Build.MODEL)
            .put("engine", listener.engine.connected)
            .put("audio", JSONObject().put("codec", "pcm16").put("rate", 16000).put("frameMs", 20))
            .put("features", JSONArray(listener.features()))
            .put("hosts", JSONArray(lanAddresses()))
            .put("networks", JSONArray(listOfNotNull(listener.hotspotSsid, listener.wifiSsid).toSet().toList())))
        listener.bridge.execute { listener.onPeerConnected(slot, name, isMain) }
        listener.lastFrame[slot] = System.currentTimeMillis()
        // A reconnecting iOS main client clears its background flag and away timestamp.
        if (isMain && platform == "ios") {
            listener.iphoneInBackground = false; listener.awaySince = 0
        }
        listener.bridge.execute(listener::updateGpsGate)
        if (slot == "push") {
            BridgeService.log("Push channel connected: $name")
        } else {
            BridgeService.log("Client connected: $name ($platform); ${listener.peers.size} connected")
            listener.refreshNotification()
        }
    }

    override fun onJson(slot: String, msg: JSONObject) {
        if (slot.startsWith("link")) return
        // Slots without a file writer hand their messages to the bridge executor.
        val writer = fileWriters[slot] ?: run { listener.bridge.execute { listener.onClientJson(slot, msg) }; return }
        val rid = msg.opt("rid")
        try {
            when (msg.optString("t")) {
                "files_list" -> writer.send(files.list(msg).put("t", "files_page").put("rid", rid))
                "file_thumb" -> writer.send(files.thumbnail(msg).put("t", "file_thumb").put("rid", rid))
                "file_get" -> files.send(msg, rid, writer)
                "file_put" -> files.startUpload(msg, rid, writer)
                "file_done" -> files.finishUpload(rid, writer)
                "ping" -> writer.send("pong")
            }
        } catch (_: FileServer.NoAccess) {
            // Errors are answered with the request's rid; runCatching keeps a failed send from
            // propagating.
            runCatching { writer.send(JSONObject().put("t", "error").put("rid", rid)
                .put("code", "access").put("msg", "All files access is off on the Android phone")) }
        } catch (e: Exception) {
            runCatching { writer.send(JSONObject().put("t", "error").put("rid", rid)
                .put("code", "files").put("msg", e.message ?: e.toString())) }
        }
    }

    /** Meters the client's audio in 320-sample parts (20 ms at 16 kHz), then passes it to the engine. */
    override fun onAudio(samples: ShortArray) {
        // While audio is off, samples are neither metered nor sent to the engine.
        if (!listener.audioOn) return
        val meter = listener.pairedAudio
        synchronized(meter) {
            meter.samples += samples.size
            for (s in samples) {
                val level = abs(s.toInt())
                if (level > meter.partPeak) meter.partPeak = level
                // partSamples persists in the meter, so a part can span calls; a part whose peak
                // exceeds 300 counts as a sound frame.
                if (++meter.partSamples == 320) {
                    val partPeak = meter.partPeak
                    if (partPeak > meter.peak) meter.peak = partPeak
                    if (partPeak > 300) meter.soundFrames++
                    meter.partSamples = 0
                    meter.partPeak = 0
                }
            }
        }
        listener.engine.sendAudio(samples)
    }

    /** Receives the peer address of main channels only. */
    var onMainAddress: ((InetAddress) -> Unit)? = null
    override fun onPeerAddress(slot: String, address: InetAddress) {
        // Addresses from non-main slots are ignored.
        if (slot != "main" && !slot.startsWith("main#")) return
        onMainAddress?.invoke(address)
    }

    override fun onReplaced(old: FrameWriter) {
        // The displaced writer is told why before it is dropped.
        old.send("error", "code" to "replaced", "msg" to "Another client connected")
    }

    override fun onDisconnected(slot: String) {
        if (slot.startsWith("link")) return
        // Files slots discard their open upload, while other slots report the disconnect to the
        // bridge.
        val writer = fileWriters.remove(slot)
        if (writer == null) {
            listener.bridge.execute { listener.onPeerDisconnected(slot) }
            return
        }
        files.uploads.remove(writer)?.discard()
    }
}
