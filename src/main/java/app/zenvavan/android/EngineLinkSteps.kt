/*
 * Runs one of two step sequences on a BridgeService, and the public constructor used picks which.
 * Kind 0 delivers a JSON payload, either as text to every open slot connection or through the
 * client's plain send. Kind 1 handles the engine link going up or down. It reports status,
 * refreshes the notification and stops audio on loss. After an unexpected drop of at least 20 s it
 * gathers diagnostics for an event scheduled 90 s later. On connect it probes the engine, asks for
 * missing app ops and resumes call handling.
 */
package app.zenvavan.android

import android.app.NotificationManager
import android.os.SystemClock
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class EngineLinkSteps private constructor(private val kind: Int, val connected: Boolean, val service: BridgeService, val payload: JSONObject?) : Runnable {
    /**
     * A Boolean as the first argument selects kind 0, which delivers a message.
     */
    constructor(connected: Boolean, service: BridgeService, payload: JSONObject?) : this(0, connected, service, payload)
    /**
     * The service as the first argument selects kind 1, which handles a change in the engine link.
     */
    constructor(service: BridgeService, connected: Boolean, payload: JSONObject?) : this(1, connected, service, payload)

    override fun run() {
      with(service) {
        if (kind == 0) {
          // flag set: the payload goes as text to every open slot, otherwise through the plain send
          if (connected) { val text = payload!!.toString(); val connections = synchronized(client.slots) { client.slots.values.toList() }; for (connection in connections) connection.enqueue(FrameServer.Connection.Kind.MESSAGE) { it.sendJson(text) } }
          else client.send(payload!!)
          return
        }
        // A missing or empty peer_check is logged as "old engine".
        if (connected) { val uid = payload?.optInt("uid"); val check = payload?.optString("peer_check").orEmpty().ifEmpty { "old engine" }; BridgeService.log("Engine connected (uid $uid, link check: $check)") } else BridgeService.log("Engine disconnected")
        client.send("status", "engine" to connected)
        refreshNotification()
        // On loss, audio that was on is switched off, the audio slot is told, and the Wi-Fi lock
        // is released and dropped.
        if (!connected && audioOn) { audioOn = false; client.send(client.audioSlot, JSONObject().put("t", "audio").put("on", false)); wifiLock?.release(); wifiLock = null }
        // A null payload gives version 0 through the elvis fallback.
        engineVersion = if (connected) payload?.optInt("version") ?: 0 else 0
        if (connected) { engineUpAt = SystemClock.elapsedRealtime(); engineEndExpected = false; usbNoticeShown = false; checkUsbNotice() }
        else { val up = if (engineUpAt > 0) SystemClock.elapsedRealtime() - engineUpAt else 0L; engineUpAt = 0L
          // Example: a drop 45 000 ms after connect, not expected, gives uptime_s 45; a drop at 15
          // 000 ms or an expected end only logs "Engine disconnected".
          if (!engineEndExpected && up >= 20_000) { val now = SystemClock.elapsedRealtime()
            val diag = switches().put("uptime_s", up / 1000).put("in_call", callState != "idle").put("developer_options", wireless.developerOptionsOn)
            if (lastNetworkChange > 0) diag.put("since_network_change_s", (now - lastNetworkChange) / 1000)
            // The switch-off is reported only when it happened less than 10 minutes before.
            if (switchedOffAt > 0 && now - switchedOffAt < 10 * 60_000) { diag.put("switched_off", switchedOff).put("switched_off_s_before", (now - switchedOffAt) / 1000); BridgeService.log("$switchedOff was switched off by someone else ${(now - switchedOffAt) / 1000} s before") }
            BridgeService.log("Engine lost after ${up / 1000} s: USB debugging ${BridgeService.onOff(wireless.usbDebuggingOn)}, Wireless debugging ${BridgeService.onOff(wireless.wirelessDebuggingOn)}, Wi-Fi ${BridgeService.onOff(wireless.onWifi)}, hotspot ${if (diag.has("hotspot")) BridgeService.onOff(diag.optBoolean("hotspot")) else "unknown"}")
            // The system log is collected from one minute before the drop.
            reports.systemLogSince = System.currentTimeMillis() - 60_000
            ticker.schedule(EngineEventRunnable(service, diag, 2), 90, TimeUnit.SECONDS) }
          // The flag is cleared on every disconnect, so each later drop is judged on its own.
          engineEndExpected = false }
        if (connected) {
          // When the outdated engine is being replaced, all later connect steps are skipped.
          if (replaceOutdatedEngine()) return
          engine.send("probe")
          val since = reports.prefs.getLong("syslog_since", 0)
          // A stored start older than 12 hours is not requested; the in-memory start is reset to 0
          // instead.
          if (since > 0) if (System.currentTimeMillis() - since < 12 * 60 * 60_000) engine.send("syslog", "since" to since) else reports.systemLogSince = 0
          refreshNetworkNames(true)
          if (!calls.companionAllowed()) engine.send("appop", "op" to "MANAGE_ONGOING_CALLS")
          if (!sms.canWrite) engine.send("appop", "op" to "WRITE_SMS")
          getSystemService(NotificationManager::class.java)?.cancel(8)
        }
        // Queued tests do not survive a lost link.
        if (!connected) { pendingTests.clear(); testRunning = false }
        if (connected && callState != "idle") { if (callState == "dialing") engine.send("watch_call"); if (bridged && (callState == "active" || callState == "dialing")) startAudio() }
      }
    }
}
