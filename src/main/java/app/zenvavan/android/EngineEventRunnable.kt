/*
 * Handles one engine message in a step chosen by classId. Step 0 forwards the JSON to the client.
 * Step 1 reads the message's "t" field to update BridgeService state, log, notify and send
 * replies. Step 2 posts a copy of itself as step 3 onto the bridge executor, and step 3 checks
 * whether the engine has reconnected. The secondary constructor builds step 1. A loss is resolved
 * either by a matching "syslog" message or by step 3, and each can clear
 * service.reports.systemLogSince.
 */
package app.zenvavan.android

import app.zenvavan.android.adb.PairingNotifier
import app.zenvavan.protocol.SystemLogFilter
import org.json.JSONArray
import org.json.JSONObject

class EngineEventRunnable(
    private val service: BridgeService,
    private val obj: JSONObject,
    private val classId: Int,
) : Runnable {

    // 0 forward to the client, 1 engine event, 2 schedule the loss recheck, 3 recheck the engine loss

    constructor(obj: JSONObject, service: BridgeService) : this(service, obj, 1)

    override fun run() {
        when (classId) {
            0 -> {
                // The object goes out unchanged, with no chosen recipient.
                service.client.send(obj)
            }
            1 -> {
                // A "t" value not listed here does nothing.
                when (obj.optString("t")) {
                    "started" -> {
                        service.audioStartInfo = obj.optJSONObject("info")
                        BridgeService.log("Engine audio started ${service.audioStartInfo}")
                    }
                    "precise" -> {
                        // optInt gives 0 when "fg" is missing, so a missing value never counts as
                        // answered.
                        val fg = obj.optInt("fg")
                        BridgeService.log("Precise call state $fg")
                        // Only a dialing call becomes active. Once callState is "active", a
                        // repeated fg of 1 sends nothing more.
                        if (service.callState == "dialing" && fg == 1) {
                            service.callState = "active"
                            BridgeService.log("Far end answered")
                            service.sendCall { it.put("active", true) }
                        }
                    }
                    "hotspot" -> {
                        // optString returns "" for a missing key, and the takeIf turns that into
                        // null.
                        service.hotspotSsid = obj.optString("ssid")?.takeIf { it.isNotEmpty() }
                        service.wifiSsid = obj.optString("wifi")?.takeIf { it.isNotEmpty() }
                    }
                    "syslog" -> {
                        // Only the system log for the loss still waiting on its report is used
                        val since = obj.optLong("since")
                        // A missing "since" reads as 0 and is rejected here, so the stored default
                        // of 0 can never match.
                        if (since > 0L && since == service.reports.prefs.getLong("syslog_since", 0L)) {
                            service.reports.systemLogSince = 0
                            val all = obj.optJSONArray("lines")
                            // Lines matching ABOUT_A_PERSON are dropped before the last 120 are
                            // kept. For example, 300 lines with 10 matches leave 290, and the last
                            // 120 of those are used.
                            val lines = JSONArray((0 until (all?.length() ?: 0)).mapNotNull { all?.optString(it) }
                                .filterNot { AutoReports.ABOUT_A_PERSON.containsMatchIn(it) }
                                .takeLast(120))
                            BridgeService.log("System log since the engine was lost: ${lines.length()} lines")
                            // Another ADB client restarting adbd ends call audio
                            val otherClient = (0 until lines.length()).map { lines.optString(it) }.any {
                                it.endsWith(SystemLogFilter.ANOTHER_CLIENT) || it.contains("adbd restarting in TCP mode")
                            }
                            if (otherClient) {
                                BridgeService.log("Another app using Wireless debugging restarted it; that ends call audio")
                                // A notice is shown at most once per 86,400,000 ms, counted from
                                // lastOtherAdbNotice. The check still logs every time.
                                if (System.currentTimeMillis() - service.lastOtherAdbNotice > 24 * 60 * 60 * 1000L) {
                                    service.lastOtherAdbNotice = System.currentTimeMillis()
                                    PairingNotifier.notice(service, R.string.other_adb_app_title, R.string.other_adb_app_text, null, 11)
                                }
                            }
                            // lost_at is since plus 60,000 ms, so a since of 1,000,000 gives
                            // 1,060,000.
                            val body = JSONObject().put("lost_at", since + 60_000).put("lines", lines.length())
                                .put("other_adb_client", otherClient)
                                .put("log", lines)
                            // Keyed by the loss time, so each loss is reported once
                            service.reports.report("engine_lost_system_log", body, since.toString(), 30 * 60_000L)
                        }
                    }
                    "sms_done" -> {
                        val count = obj.optInt("count")
                        val sub = obj.optString("op")
                        // Any op other than sms_delete is reported as "marked read".
                        val status = if (sub == "sms_delete") "deleted" else "marked read"
                        val error = obj.optString("error")?.takeIf { it.isNotEmpty() }
                        BridgeService.log("Texts $status on this phone: $count" + if (error == null) "" else " ($error)")
                        if (sub == "sms_delete") {
                            // A reply goes only when deleteBy is set. The ids default to an empty
                            // array, and "android" is true only when count is above 0.
                            service.deleteBy?.let { phone ->
                                service.client.send(phone, JSONObject().put("t", "sms_deleted")
                                    .put("ids", obj.optJSONArray("ids") ?: JSONArray())
                                    .put("android", count > 0))
                            }
                        }
                    }
                    "appop" -> {
                        val sub = obj.optString("op")
                        // Any op other than WRITE_SMS is labelled as per-call control.
                        val what = if (sub == "WRITE_SMS") "Deleting texts for paired phones" else "Per-call control"
                        BridgeService.log("$what ($sub): " + if (obj.optBoolean("ok")) "allowed" else "not allowed on this phone")
                    }
                    "diag" -> {
                        // Keep the latest probe results; a test result moves on to the next test
                        val result = obj.optJSONObject("result") ?: JSONObject()
                        synchronized(BridgeService.DIAG) {
                            // A result carrying "uid" replaces every earlier one with "uid", so
                            // only the latest is kept.
                            if (result.has("uid")) BridgeService.DIAG.removeAll { it.has("uid") }
                            BridgeService.DIAG.addLast(result)
                            // At most 50 results are kept, and the oldest are dropped first.
                            while (BridgeService.DIAG.size > 50) {
                                BridgeService.DIAG.removeFirst()
                            }
                        }
                        if (result.has("test")) {
                            val r = "Test ${result.optString("test")} · ${result.optString("method")}: ${result.optString("result")}" +
                                if (result.has("rmsDb")) " (${result.optDouble("rmsDb")} dB)" else ""
                            BridgeService.log(r)
                            // testRunning is cleared before nextTest() is called.
                            service.testRunning = false
                            service.nextTest()
                        } else {
                            BridgeService.log("Engine probe: ${result.optString("device")}, interceptable=${result.opt("interceptable")}")
                        }
                    }
                    "error" -> {
                        BridgeService.log("Engine error: ${obj.optString("msg")}")
                        // The error goes to the owner, or to the client's audioSlot when there is
                        // no owner. After that, audio is stopped.
                        service.client.send(service.owner ?: service.client.audioSlot,
                            JSONObject().put("t", "error").put("code", "engine").put("msg", obj.optString("msg")))
                        service.stopAudio()
                    }
                }
            }
            2 -> {
                // Recheck the engine loss on the bridge executor
                service.bridge.execute(EngineEventRunnable(service, obj, 3))
            }
            else -> {
                // This branch runs for step 3 and for any other classId not handled above.
                val back = service.engine.connected
                BridgeService.log(if (back) "Engine back after its loss" else "Engine still lost 90 s later")
                // If the engine is back, the pending loss is cleared. Otherwise the original
                // object is reported with recovered set to false, plus the call-audio lines from a
                // copy of LOG taken under its lock.
                if (back) service.reports.systemLogSince = 0
                else service.reports.report("engine_lost", obj.put("recovered", false)
                    .put("log", SecondPhone.callAudioLines(synchronized(BridgeService.LOG) { BridgeService.LOG.toList() })),
                    "lost", 30 * 60_000L)
            }
        }
    }
}
