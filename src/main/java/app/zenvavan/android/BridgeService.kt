package app.zenvavan.android

import android.app.Service
import android.telecom.Call
import org.json.JSONArray
import org.json.JSONObject

class BridgeService : Service() {

    class Peer(val name: String?, val platform: String?, val features: Set<String>?) {
        @Volatile
        var background = false

        val ios: Boolean get() = platform == "ios"
    }

    internal class NotifyCode(val expires: Long, val textId: String)

    internal class SecondCall(
        val call: Call?,
        val id: String,
        val number: String?,
        val name: String?,
        val sim: Int?,
        val direction: String?,
    ) {
        var state = "new"
        var answered = false
        var held = false
        var by: String? = null
    }

    /** Sends items to one client in JSON batches of at most [maxItems] items and about 48 KB each. */
    inner class Batches(val slot: String, val type: String?, val field: String?, val maxItems: Int) {
        val chunk = StringBuilder()
        var total = 0
        var count = 0
        var bytes = 0

        fun add(item: Any) {
            // Numbers, booleans and JSON values go in raw; anything else is sent as a JSON string.
            val text = if (item is JSONObject || item is JSONArray || item is Number || item is Boolean) {
                item.toString()
            } else {
                JSONObject.quote(item.toString())
            }
            // Counts UTF-8 bytes plus one for the separating comma, e.g. the quoted text "héllo"
            // is 8 bytes, so 9.
            val size = text.toByteArray(Charsets.UTF_8).size + 1
            // The count > 0 check sends an item over 48000 bytes alone in its own batch rather
            // than flushing an empty one.
            if (count > 0 && (bytes + size > 48000 || count >= maxItems)) {
                flush(true)
            }
            if (count > 0) {
                chunk.append(',')
            }
            chunk.append(text)
            count++
            bytes += size
        }

        fun flush(more: Boolean) {
            val quotedType = JSONObject.quote(type)
            val quotedField = JSONObject.quote(field)
            client.sendText(
                slot,
                "{\"t\":$quotedType,$quotedField:[$chunk],\"more\":$more,\"total\":$total}",
                true
            )
            // Reset so the next batch starts empty; total stays as it is.
            chunk.setLength(0)
            count = 0
            bytes = 0
        }
    }

    enum class StartFailure { NONE, UNREACHABLE, NOT_LINKED }

    enum class EngineStart { IDLE, STARTING, FAILED }
}
