/*
 * Sends a list of text-message ids to the client, as "sms_removed" when classId is 0 and as
 * "sms_read" for any other value.
 */
package app.zenvavan.android

import org.json.JSONArray
import org.json.JSONObject

class SmsStatusRunnable(
    private val list: List<String>,
    private val service: BridgeService,
    private val classId: Int,
) : Runnable {

    // 0 texts removed, otherwise texts read

    override fun run() {
        when (classId) {
            0 -> {
                // The ids go in chunks of 2000, so 4,500 ids send three messages of 2000, 2000 and
                // 500. An empty list sends nothing.
                for (chunk in list.chunked(2000)) {
                    service.client.send(JSONObject().put("t", "sms_removed").put("ids", JSONArray(chunk)))
                }
            }
            else -> {
                for (chunk in list.chunked(2000)) {
                    service.client.send(JSONObject().put("t", "sms_read").put("ids", JSONArray(chunk)))
                }
            }
        }
    }
}
