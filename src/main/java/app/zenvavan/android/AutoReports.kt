package app.zenvavan.android

import android.content.Context
import android.os.Build

import app.zenvavan.android.data.AccountStore
import app.zenvavan.android.data.ApiException

import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

/**
 * Short automatic problem reports, queued on the phone and sent to the server. Limited on every axis:
 *  - an identical repeat of a kind inside its cooldown is dropped,
 *  - at most 8 reports per 24 hours, and at most 10 waiting in the queue,
 *  - and nothing at all once the user turned the reports off.
 * [report] only enqueues; [flush] delivers.
 */
class AutoReports(val context: Context) {
    val prefs = context.getSharedPreferences("auto_reports", Context.MODE_PRIVATE)
    // One worker, so queued reports go out one at a time and in order.
    val worker = Executors.newSingleThreadExecutor(AppUpdatesThreadFactory(1))

    /** Queue one report if this kind is not a repeat inside its cooldown and the daily cap is not reached. */
    fun report(kind: String, payload: JSONObject, key: String, cooldownMs: Long) {
        if (!prefs.getBoolean("enabled", true)) return // turned off by the user
        val now = System.currentTimeMillis()
        // Check and write share one lock, so two concurrent reports can't both pass the cooldown
        // or the cap.
        synchronized(this) {
            val lastAt = prefs.getLong("last_$kind", 0L)
            val lastKey = prefs.getString("last_key_$kind", null)
            // A different key for the same kind goes through even inside the cooldown.
            if (now - lastAt < cooldownMs && lastKey == key) return // don't repeat the same thing
            // "day" holds the report times of the last 24 hours as comma-separated millis; older
            // ones drop out on each write.
            val day = prefs.getString("day", null)?.split(",")?.mapNotNull { it.toLongOrNull() }
                ?.filter { now - it < 86_400_000L } ?: emptyList()
            if (day.size >= 8) return // daily cap reached
            prefs.edit()
                .putLong("last_$kind", now)
                .putString("last_key_$kind", key)
                .putString("day", (day + now).joinToString(","))
                .apply()
            val report = JSONObject()
                .put("kind", kind)
                .put("app_version", "1.0.16 (78)")
                .put("device", (Build.MANUFACTURER + " " + Build.MODEL).take(120))
                .put("android", Build.VERSION.RELEASE)
                .put("payload", payload.put("at", now))
            val queue = load().apply { put(report) }
            // Over 10 queued, the oldest are dropped first.
            while (queue.length() > 10) queue.remove(0)
            save(queue)
        }
        // Outside the lock; flush takes it again itself.
        flush()
    }

    /** Send queued reports in order; stop at the first failure so order holds and nothing is lost. */
    fun flush() {
        // The task rereads the queue, since reports may arrive before it runs.
        if (!prefs.getBoolean("enabled", true) || synchronized(this) { load().length() == 0 }) return
        worker.execute {
            while (true) {
                // The head is removed only after it was sent, so a crash in between resends it
                // rather than losing it; only while it is still the head, since trimming may have
                // dropped it meanwhile.
                val next = synchronized(this) { load().optJSONObject(0) } ?: return@execute
                try {
                    send(next)
                    synchronized(this) { save(load().also { if (it.optJSONObject(0)?.toString() == next.toString()) it.remove(0) }) }
                } catch (e: Throwable) {
                    return@execute // offline or rejected: keep the queue, try again next time
                }
            }
        }
    }

    /**
     * A corrupt stored queue reads as empty and is overwritten at the next save.
     */
    fun load(): JSONArray = try {
        JSONArray(prefs.getString("queue", "[]"))
    } catch (e: Throwable) {
        JSONArray()
    }

    fun save(queue: JSONArray) = prefs.edit().putString("queue", queue.toString()).apply()

    fun send(report: JSONObject) {
        val store = AccountStore(context)
        // Being signed out counts as a send failure, so the queue waits until sign-in.
        if (!store.signedIn) throw ApiException("network")
        Prefs(context, store).call("POST", "reports", report)
    }

    var systemLogSince: Long
        get() = prefs.getLong("syslog_since", 0)
        set(since) {
            prefs.edit().putLong("syslog_since", since).apply()
        }

    companion object {
        // Log lines about the call-audio setup, and log lines that may be about a person.
        @JvmField
        val ABOUT_CALL_AUDIO = Regex(
            "engine|wireless debugging|usb debugging|\\badb|pairing|paired with|wi-?fi|hotspot|shizuku|call audio|couldn't reach|bridge started"
        )
        @JvmField
        val ABOUT_A_PERSON = Regex(
            "incoming call|outgoing call|\\btext\\b|\\bring\\b|\\bsms\\b|contact|number|\u2026"
        )
    }
}
