/*
 * Keeps the blocked and pinned number lists and the spam and hidden flags in a private
 * SharedPreferences file named filters. Both lists are parsed from stored JSON arrays once, at
 * construction, and then held in memory. update replaces them from an incoming message and writes
 * them back, and json builds the outgoing snapshot. isBlocked compares numbers by the last ten
 * digits that key extracts.
 */
package app.zenvavan.android.data

import android.content.Context
import android.content.SharedPreferences

import app.zenvavan.android.BridgeService
import app.zenvavan.android.normalizeDigits

import org.json.JSONArray
import org.json.JSONObject

class Filters(service: BridgeService) {
    val prefs: SharedPreferences = service.getSharedPreferences("filters", Context.MODE_PRIVATE)

    /** Trimmed entries, as saved. */
    var blocked: List<String> = runCatching {
        // A missing key reads as "[]". Unparsable stored JSON or a non-string entry makes the
        // whole list empty.
        val array = JSONArray(prefs.getString("blocked", "[]"))
        List(array.length()) { array.getString(it) }
    }.getOrDefault(emptyList())

    fun isBlocked(number: String?): Boolean {
        if (number.isNullOrBlank()) return false
        val key = key(number)
        // A number with no digits has an empty key and is never blocked, even if a stored entry
        // also has no digits.
        if (key.isEmpty() || blocked.isEmpty()) return false
        // If normalizeDigits leaves ASCII digits as they are, "+98 912 345 6789" and "09123456789"
        // both key to "9123456789" and match.
        return blocked.any { key(it) == key }
    }

    /** Trimmed entries, as saved. */
    var pinned: List<String> = runCatching {
        val array = JSONArray(prefs.getString("pinned", "[]"))
        List(array.length()) { array.getString(it) }
    }.getOrDefault(emptyList())

    fun json(): JSONObject {
        // Flags not yet stored read as spam true and hidden false.
        return JSONObject().put("t", "filters")
            .put("blocked", JSONArray(blocked))
            .put("spam", prefs.getBoolean("spam", true))
            .put("hidden", prefs.getBoolean("hidden", false))
            .put("pinned", JSONArray(pinned))
    }

    /**
     * Only keys present in the message change. Blocked entries are deduplicated by key, so entries
     * that differ only in prefix keep the first, and capped at 500. Pinned entries are
     * deduplicated by exact text and capped at 100.
     */
    @Synchronized fun update(message: JSONObject) {
        message.optJSONArray("blocked")?.let { array ->
            val items = (0 until array.length())
                .map { array.optString(it).trim() }
                .filter { it.isNotEmpty() }
                .distinctBy(::key)
                .take(500)
            blocked = items
            prefs.edit().putString("blocked", JSONArray(items).toString()).apply()
        }
        message.optJSONArray("pinned")?.let { array ->
            val items = (0 until array.length())
                .map { array.optString(it).trim() }
                .filter { it.isNotEmpty() }
                .distinct()
                .take(100)
            pinned = items
            prefs.edit().putString("pinned", JSONArray(items).toString()).apply()
        }
        if (message.has("spam")) {
            // The has check keeps a missing key from writing optBoolean's false default.
            prefs.edit().putBoolean("spam", message.optBoolean("spam")).apply()
        }
        if (message.has("hidden")) {
            prefs.edit().putBoolean("hidden", message.optBoolean("hidden")).apply()
        }
    }

    /** The digits that tell two numbers apart: the last ten, whatever the prefix. */
    private fun key(number: String): String = normalizeDigits(number).filter { it in '0'..'9' }.takeLast(10)

    companion object {
        /** Opt-out keyword ("cancel" or "withdraw", optionally followed by "number") and 11. */
        @JvmField
        val AD = Regex("(لغو|انصراف)(عدد)?11")
    }
}
