package app.zenvavan.android

import org.json.JSONObject

/** Tells the paired phones about a text that left this phone's inbox. */
object SmsForwardReceiver {
    /** True when the text is gone for good, false when it was only archived or trashed. */
    fun hard(message: JSONObject): Boolean = !message.optBoolean("archived") && !message.optBoolean("trashed")

    /** The removal as the paired phones read it: which text, in which thread, and whether for good. */
    fun vanished(message: JSONObject, hard: Boolean): JSONObject = JSONObject()
        .put("id", message.optString("id"))
        .put("thread", message.optString("thread"))
        .put("hard", hard)
}
