/*
 * Checks Client.connected when save is pressed, not when the handler was built. A disconnected
 * client gets only a toast naming peer, and a connected one with enabled false does nothing.
 * Otherwise the name and rows are cleaned, sent through Client.link when one exists, and onSaved
 * runs.
 */
package app.zenvavan.android.client

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import app.zenvavan.android.R

import org.json.JSONArray
import org.json.JSONObject

/**
 * Saves the edited contact on the connected phone: trims the name and numbers, drops
 * rows without a number and sends them as "contact_set". Shows a toast when offline.
 */
class SaveContactAction(
    @JvmField val context: Context,
    @JvmField val peer: String,
    @JvmField val enabled: Boolean,
    @JvmField val contact: Route.EditContact,
    @JvmField val list: SnapshotStateList<Pair<String, String>>,
    @JvmField val onSaved: () -> Unit,
    @JvmField val state: MutableState<String>
) : () -> Unit {

    override fun invoke() {
        val connected = Client.connected
        if (!connected) {
            Toast.makeText(context, context.getString(R.string.client_contact_offline, peer), Toast.LENGTH_SHORT).show()
        } else if (enabled) {
            val contactId = contact.contactId
            val name = state.value.trim()
            // Both fields of every row are trimmed before filtering. So (" 12 ", " Home ") is kept
            // as ("12", "Home"), while ("  ", "Work") is dropped because its first field is empty.
            val trimmed = ArrayList<Pair<String, String>>(list.size)
            val iterator = list.listIterator()
            while (iterator.hasNext()) {
                val pair = iterator.next()
                trimmed.add(Pair(pair.first.trim(), pair.second.trim()))
            }
            val filled = ArrayList<Pair<String, String>>()
            val size = trimmed.size
            var index = 0
            while (index < size) {
                val item = trimmed[index]
                index++
                if (item.first.length > 0) {
                    filled.add(item)
                }
            }
            // Without a link nothing is sent, but onSaved still runs below.
            val link = Client.link
            if (link != null) {
                val numbers = ArrayList<JSONObject>(filled.size)
                for (pair in filled) {
                    // Rows keep the editor's order, and each becomes an object with number and
                    // label keys.
                    numbers.add(JSONObject().put("number", pair.first).put("label", pair.second))
                }
                link.send(
                    "contact_set",
                    Pair("id", contactId),
                    Pair("name", name),
                    Pair("numbers", JSONArray(numbers))
                )
            }
            onSaved.invoke()
        }
    }
}
