package app.zenvavan.android

import app.zenvavan.android.data.Filters
import org.json.JSONObject
import java.net.Inet4Address
import java.net.InetAddress

// Callbacks handed out by BridgeService; classId picks which one this instance is.
class BridgeServiceCallback(
    private val service: BridgeService,
    private val classId: Int,
) : (Any?) -> Unit {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(arg: Any?) {
        when (classId) {
    // A text was read or received: screen inbound ones, then pass it on to the companion.
    0 -> {
            val m = arg as JSONObject
            // Inbound texts from a blocked sender, or from an unnamed sender whose body
            // matches the ad pattern, are marked as filtered.
            var filtered: String? = null
            val inbound = m.optString("box") == "in"
            val name = m.optString("name")
            // A name that is empty or the literal text "null" counts as no name.
            val named = name.isNotEmpty() && name != "null"
            if (inbound) {
                val f = service.filters
                if (f.isBlocked(m.optString("address"))) filtered = "blocked"
                else if (f.prefs.getBoolean("spam", true) &&
                    !named &&
                    Filters.AD.containsMatchIn(normalizeDigits(m.optString("body")).filter { it.isLetterOrDigit() })) {
                    filtered = "spam"
                }
            }
            if (filtered != null) m.put("filtered", filtered)
            val frame = JSONObject().put("t", "sms").put("message", m)
            service.io.execute {
                // Inbound texts are stamped in recentSms and buffered before routing, on the io
                // executor.
                if (inbound) { service.recentSms[m.optString("id")] = System.currentTimeMillis(); service.roam.buffer(frame) }
                service.routed(frame)
            }
            // Filtered texts never trigger a wake.
            if (inbound && filtered == null) service.wakeIfUnheard("sms", m.optString("id"))
            if (filtered != null) BridgeService.log("Text ${m.optString("id").takeLast(5)} filtered ($filtered)")
    }
    // Remembers a private IPv4 peer address, newest first, keeping at most eight.
    1 -> {
            val a = arg as InetAddress
            val knock = service.knock
            if (a is Inet4Address && a.isSiteLocalAddress) a.hostAddress?.let { host ->
                synchronized(knock.prefs) {
                    val peers = (listOf(host) + knock.known().filter { it != host }).take(8)
                    knock.prefs.edit().putString("peers", peers.joinToString(",")).apply()
                }
            }
    }
    2 -> {
            val ids = arg as List<JSONObject>
            // flightDeck runs once, after every item has been routed.
            service.io.execute { ids.forEach(service::routed); service.flightDeck(null) }
    }
    // Texts removed on this phone are dropped on the paired phones as well.
    3 -> {
            val ids = arg as List<JSONObject>
            BridgeService.log("Texts deleted, trashed or archived on this phone: ${ids.size}; paired phones drop them too")
            service.io.execute {
                ids.forEach {
                    service.routed(JSONObject().put("json", SmsForwardReceiver.vanished(it, SmsForwardReceiver.hard(it)))
                        .put("t", "sms_sync").put("removed", true))
                }
            }
    }
    4 -> {
            val status = arg as JSONObject
            service.io.execute {
                service.route(status)
                if (status.optString("action") == "end") service.signal("ended")
            }
    }
    else -> {
            // Every classId other than 0 to 4 lands here with a Boolean. Battery is sent only when
            // that is true and a reading exists.
            val capped = arg as Boolean
            service.bridge.execute {
                val batt = service.batt
                if (capped && batt != null) service.sendBridge(
                    "w", ttlMap("t", "battery", "level", batt.first, "charging", batt.second)
                )
            }
    }
        }
    }
}
