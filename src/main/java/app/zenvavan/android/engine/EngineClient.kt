package app.zenvavan.android.engine

import android.content.Context
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Process
import android.telephony.TelephonyManager
import app.zenvavan.protocol.Frame
import app.zenvavan.protocol.FrameReader
import app.zenvavan.protocol.FrameWriter
import app.zenvavan.protocol.Secure
import app.zenvavan.protocol.SystemLogFilter
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread
import kotlin.math.log10
import kotlin.math.sqrt

/**
 * The engine's end of its link to the bridge (EngineLink on 127.0.0.1:47199, keyed with [token]):
 * it answers the bridge's requests with the rights of the shell user it runs as, and carries the
 * call audio. [context] is the user service's, or null in a process started over adb.
 */
class EngineClient(private val context: Context?, private val token: String) {
    @Volatile
    private var running = true

    @Volatile
    private var socket: Socket? = null

    @Volatile
    private var writer: FrameWriter? = null

    @Volatile
    private var capture: AudioRecord? = null

    @Volatile
    private var playback: AudioTrack? = null

    @Volatile
    private var micMuted = false

    /** Links to the bridge and serves it; after a loss it links again, until [shutdown]. */
    fun runForever() {
        while (running) {
            try {
                serve()
            } catch (e: IOException) {
                System.err.println("Zenvavan engine: link lost: ${e.message}")
            } finally {
                stopAudio()
            }
            if (running) Thread.sleep(2_000)
        }
    }

    fun shutdown() {
        running = false
        runCatching { socket?.close() }
    }

    private fun serve() {
        Socket().use { s ->
            s.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 5_000)
            socket = s
            val reader = FrameReader(s.getInputStream())
            val out = FrameWriter(s.getOutputStream())
            val check = when (val peer = LoopbackPeer.of(s)) {
                is LoopbackPeer.Result.Uid -> "uid ${peer.uid}"
                LoopbackPeer.Result.Missing -> "missing"
                LoopbackPeer.Result.Unreadable -> "unreadable"
            }
            val hello = JSONObject().put("uid", Process.myUid()).put("version", VERSION).put("peer_check", check)
            Secure.clientHandshake(reader, out, token.toByteArray(), "engine", hello)
            writer = out
            thread(isDaemon = true) { watchNetworks(s, out) }
            while (running) {
                when (val frame = reader.read()) {
                    is Frame.Json -> handle(frame.message, out)
                    is Frame.Audio -> playback?.write(frame.pcm, 0, frame.pcm.size)
                    is Frame.Data -> Unit
                }
            }
        }
    }

    private fun handle(request: JSONObject, out: FrameWriter) {
        when (request.optString("t")) {
            "probe" -> out.send(JSONObject().put("t", "diag").put("result", JSONObject()
                .put("uid", Process.myUid())
                .put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
                .put("interceptable", AudioMethods.CAPTURE.any { (_, source) -> canRecord(source) })))
            "syslog" -> thread { out.send(JSONObject().put("t", "syslog").put("since", request.optLong("since")).put("lines", JSONArray(systemLog(request.optLong("since"))))) }
            "appop" -> {
                val op = request.optString("op")
                val ok = shell("appops", "set", PACKAGE, op, "allow") == 0
                out.send(JSONObject().put("t", "appop").put("op", op).put("ok", ok))
            }
            "key" -> shell("input", "keyevent", request.optInt("code").toString())
            "dtmf" -> shell("input", "text", request.optString("digits"))
            "sms_delete", "sms_mark_read" -> out.send(smsWrite(request))
            "watch_call" -> thread { watchCall(out) }
            "audio" -> if (request.optBoolean("on")) startAudio(request, out) else stopAudio()
            "diag" -> thread { out.send(JSONObject().put("t", "diag").put("result", test(request))) }
            "shutdown" -> shutdown()
        }
    }

    /** Runs a program of the device as this process's user; its exit code, or -1 when it can't run. */
    private fun shell(vararg command: String): Int = try {
        ProcessBuilder(*command).redirectErrorStream(true).start().run {
            inputStream.readBytes()
            waitFor()
        }
    } catch (e: IOException) {
        System.err.println("Zenvavan engine: ${command.first()}: ${e.message}")
        -1
    }

    /** The system log since [since] (wall-clock ms), lines telling of another adb client marked. */
    private fun systemLog(since: Long): List<String> = try {
        val start = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(Date(since))
        ProcessBuilder("logcat", "-d", "-T", start).start().inputStream.bufferedReader().readLines().map { line ->
            if (line.contains("adbd") && (line.contains("restart") || line.contains("tcpip"))) line + SystemLogFilter.ANOTHER_CLIENT else line
        }
    } catch (e: IOException) {
        emptyList()
    }

    /** Deletes or marks read the texts the app may not write itself, as the shell user may. */
    private fun smsWrite(request: JSONObject): JSONObject {
        val op = request.optString("t")
        val ids = request.optJSONArray("ids") ?: JSONArray()
        val where = "_id IN (" + (0 until ids.length()).map { ids.optLong(it) }.filter { it > 0 }.joinToString(",") + ")"
        val reply = JSONObject().put("t", "sms_done").put("op", op).put("ids", ids)
        val resolver = context?.contentResolver
        try {
            val count = when {
                resolver == null -> if (shell("content", if (op == "sms_delete") "delete" else "update", "--uri", "content://sms",
                        *(if (op == "sms_delete") arrayOf() else arrayOf("--bind", "read:i:1")), "--where", where) == 0) ids.length() else 0
                op == "sms_delete" -> resolver.delete(SMS, where, null)
                else -> resolver.update(SMS, android.content.ContentValues().apply { put("read", 1); put("seen", 1) }, where, null)
            }
            reply.put("count", count)
        } catch (e: Exception) {
            reply.put("count", 0).put("error", e.message ?: e.javaClass.simpleName)
        }
        return reply
    }

    /** Tells the bridge once the far end of a dialled call answers. */
    private fun watchCall(out: FrameWriter) {
        val telephony = context?.getSystemService(TelephonyManager::class.java) ?: return
        val until = System.currentTimeMillis() + 120_000
        while (running && System.currentTimeMillis() < until) {
            @Suppress("DEPRECATION")
            if (telephony.callState == TelephonyManager.CALL_STATE_OFFHOOK && capture != null) {
                out.send(JSONObject().put("t", "precise").put("fg", 1))
                return
            }
            Thread.sleep(500)
        }
    }

    /** Names the phone's hotspot (while it is on) and Wi-Fi to the bridge, and again when they change. */
    private fun watchNetworks(link: Socket, out: FrameWriter) {
        val context = context ?: return
        val wifi = context.getSystemService(WifiManager::class.java) ?: return
        var last: String? = null
        while (running && socket === link) {
            // The hotspot's state is the sticky broadcast the bridge follows (13: on).
            val on = runCatching { context.registerReceiver(null, IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED"))?.getIntExtra("wifi_state", 0) == 13 }.getOrDefault(false)
            @Suppress("DEPRECATION")
            val names = JSONObject().put("t", "hotspot")
                .put("ssid", runCatching { wifi.softApConfiguration.ssid.takeIf { on } }.getOrNull() ?: "")
                .put("wifi", runCatching { wifi.connectionInfo.ssid.trim('"').takeIf { it != WifiManager.UNKNOWN_SSID } }.getOrNull() ?: "")
            if (names.toString() != last) runCatching { out.send(names) }.onFailure { return }
            last = names.toString()
            Thread.sleep(5_000)
        }
    }

    private fun canRecord(source: Int) = runCatching { record(source).also { it.release() }.state == AudioRecord.STATE_INITIALIZED }.getOrDefault(false)

    private fun record(source: Int) = AudioRecord(
        source, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
        maxOf(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME * 8),
    )

    private fun track(usage: Int) = AudioTrack.Builder()
        .setAudioAttributes(AudioAttributes.Builder().setUsage(usage).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
        .setAudioFormat(AudioFormat.Builder().setSampleRate(RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
        .setBufferSizeInBytes(FRAME * 16)
        .build()

    /** Captures the call for the bridge and plays what the paired phone sends into it. */
    private fun startAudio(request: JSONObject, out: FrameWriter) {
        stopAudio()
        val source = AudioMethods.CAPTURE.getOrElse(request.optInt("capture")) { AudioMethods.CAPTURE[0] }
        val usage = AudioMethods.INJECT.getOrElse(request.optInt("inject")) { AudioMethods.INJECT[0] }
        val recorder = runCatching { record(source.second).apply { startRecording() } }.getOrNull()
        val player = runCatching { track(usage.second).apply { play() } }.getOrNull()
        capture = recorder
        playback = player
        out.send(JSONObject().put("t", "started").put("info", JSONObject()
            .put("capture", source.first).put("inject", usage.first)
            .put("recording", recorder != null).put("playing", player != null)))
        if (recorder == null || player == null) {
            stopAudio()
            return out.send(JSONObject().put("t", "error").put("msg", "Call audio couldn't start: " +
                listOfNotNull(source.first.takeIf { recorder == null }, usage.first.takeIf { player == null }).joinToString()))
        }
        if (request.optBoolean("mute_mic")) context?.getSystemService(AudioManager::class.java)?.let { it.isMicrophoneMute = true; micMuted = true }
        if (recorder != null) thread(name = "engine-capture") {
            val pcm = ShortArray(FRAME)
            while (capture === recorder) {
                val n = recorder.read(pcm, 0, FRAME)
                if (n <= 0) break
                runCatching { out.sendAudio(pcm.copyOf(n)) }.onFailure { return@thread }
            }
        }
    }

    private fun stopAudio() {
        capture?.let { runCatching { it.stop() }; it.release() }
        capture = null
        playback?.let { runCatching { it.stop() }; it.release() }
        playback = null
        if (micMuted) context?.getSystemService(AudioManager::class.java)?.isMicrophoneMute = false
        micMuted = false
    }

    /** One audio-method test: capture or play through [request]'s method for its ms, and how loud it was. */
    private fun test(request: JSONObject): JSONObject {
        val kind = request.optString("test")
        val index = request.optInt("method")
        val ms = request.optInt("ms", 3000)
        val capture = kind == "test_capture"
        val method = (if (capture) AudioMethods.CAPTURE else AudioMethods.INJECT).getOrNull(index)
        val result = JSONObject().put("test", kind).put("method", method?.first ?: index.toString())
        if (method == null) return result.put("result", "unknown method")
        return try {
            if (capture) {
                val recorder = record(method.second)
                if (recorder.state != AudioRecord.STATE_INITIALIZED) return result.put("result", "unavailable").also { recorder.release() }
                recorder.startRecording()
                val pcm = ShortArray(RATE * ms / 1000)
                var read = 0
                while (read < pcm.size) {
                    val n = recorder.read(pcm, read, minOf(FRAME, pcm.size - read))
                    if (n <= 0) break
                    read += n
                }
                recorder.stop()
                recorder.release()
                val sum = (0 until read).sumOf { pcm[it].toDouble() * pcm[it] }
                val rms = if (read > 0) sqrt(sum / read) else 0.0
                val db = if (rms > 0) 20 * log10(rms / Short.MAX_VALUE) else -120.0
                result.put("result", if (rms > 30) "sound" else "silence").put("rmsDb", Math.round(db * 10) / 10.0)
            } else {
                val player = track(method.second)
                player.play()
                // A 440 Hz tone for the far end to hear.
                val tone = ShortArray(RATE * ms / 1000) { i -> (8000 * Math.sin(2 * Math.PI * 440 * i / RATE)).toInt().toShort() }
                player.write(tone, 0, tone.size)
                player.stop()
                player.release()
                result.put("result", "played")
            }
        } catch (e: Exception) {
            result.put("result", "failed: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    companion object {
        const val PORT = 47199
        const val VERSION = 78
        const val PACKAGE = "app.zenvavan.android"
        private const val RATE = 16_000

        /** 20 ms at 16 kHz. */
        private const val FRAME = 320
        private val SMS: Uri = Uri.parse("content://sms")
    }
}
