package app.zenvavan.android.data

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.CallLog
import android.provider.ContactsContract
import org.json.JSONObject

/** Contact names by phone number, cached until the contacts change. */
class ContactNames(private val context: Context) {
    /** Number → name, or "" for a number with no contact. */
    val cache = HashMap<String, String>()

    /** The contact's name for [address], or null when none is known or contacts can't be read. */
    fun lookup(address: String?): String? {
        if (address.isNullOrBlank()) return null
        synchronized(this) { cache[address] }?.let { return it.ifEmpty { null } }
        val name = runCatching {
            val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address))
            context.contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrElse { return null }
        synchronized(this) { cache[address] = name ?: "" }
        return name
    }

    /**
     * One call-log row (number, name, date, duration, type, subscription_id) as the paired phones
     * read it; [slots] maps a phone account id to its SIM slot on dual-SIM phones.
     */
    fun callJson(row: Cursor, slots: Map<String, Int>): JSONObject {
        val number = row.getString(0).orEmpty()
        val type = when (row.getInt(4)) {
            CallLog.Calls.OUTGOING_TYPE -> "out"
            CallLog.Calls.MISSED_TYPE -> "missed"
            CallLog.Calls.REJECTED_TYPE, CallLog.Calls.BLOCKED_TYPE -> "rejected"
            else -> "in"
        }
        return JSONObject()
            .put("number", number)
            .put("name", row.getString(1)?.takeIf { it.isNotEmpty() } ?: lookup(number) ?: JSONObject.NULL)
            .put("time", row.getLong(2))
            .put("duration", row.getInt(3))
            .put("type", type)
            .also { json -> row.getString(5)?.let(slots::get)?.let { json.put("sim", it) } }
    }
}
