/*
 * Runs one of several single-argument actions, picked by classId, with arg as its one string
 * parameter. The caller must pass an object of the type the chosen case casts to: a FrameWriter
 * for the JSON-sending cases, a SemanticsConfiguration for case 1, and a ClientStore for case 7
 * and above. Case 7 returns a set of conversation keys and case 8 returns an address, while every
 * other case returns Unit.
 */
package app.zenvavan.android

import android.content.ContentValues
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import app.zenvavan.android.client.Client
import app.zenvavan.android.client.ClientStore
import app.zenvavan.android.client.ClientSync
import app.zenvavan.protocol.FrameWriter

class FrameServerAction(private val classId: Int, private val arg: String?) : Function1<Any?, Any?> {

    override fun invoke(p1: Any?): Any? {
        when (classId) {
            // Cases 0 and 2 to 6 all write arg as one JSON text. A null arg throws at the !!
            // before anything is written.
            0 -> (p1 as FrameWriter).sendJson(arg!!)
            1 -> {
                // Sets arg as the node's content description and marks the node as an image.
                val node = p1 as SemanticsConfiguration
                node.contentDescription = arg!!
                node.role = Role.Image
            }
            2 -> (p1 as FrameWriter).sendJson(arg!!)
            3 -> (p1 as FrameWriter).sendJson(arg!!)
            4 -> (p1 as FrameWriter).sendJson(arg!!)
            5 -> (p1 as FrameWriter).sendJson(arg!!)
            6 -> (p1 as FrameWriter).sendJson(arg!!)
            7 -> {
                // Matches message bodies that contain arg literally. '!' is escaped first, so the
                // escapes added for '%' and '_' are not doubled. For example, 50%_off becomes the
                // pattern %50!%!_off%.
                val c = (p1 as ClientStore)
                    .db.rawQuery(
                        "SELECT DISTINCT conv FROM messages WHERE body LIKE ? ESCAPE '!'",
                        arrayOf("%" + (arg!!)
                            .replace("!", "!!")
                            .replace("%", "!%")
                            .replace("_", "!_") + "%")
                    )
                // The cursor is closed by use even if reading a row throws.
                return c.use { it -> buildSet<String> {
                    while (it.moveToNext()) add(it.getString(0))
                } };
            }
            // Returns null when no conversation's key equals arg.
            8 -> return (p1 as ClientStore).conversations().firstOrNull { it.key == arg }?.address
            9 -> {
                val s = (p1 as ClientStore)
                val ids = s.db
                    .rawQuery(
                        "SELECT id FROM messages WHERE conv = ? AND box = 0 AND read = 0",
                        arrayOf(arg)

                    )
                    .use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }
                // The update and the changed notice run only when matching unread rows exist. Ids
                // that don't parse as Long are marked read but left out of what is sent.
                val cleaned = if (ids.isNotEmpty()) {
                    s.db.update(
                        "messages",
                        ContentValues().apply { put("read", 1) },
                        "conv = ? AND box = 0 AND read = 0",
                        arrayOf(arg)
                    )
                    s.changed()
                    ids.mapNotNull { it.toLongOrNull() }
                } else emptyList()
                // sendIds is called even when the list is empty.
                ClientSync.sendIds("sms_read", cleaned)

            }
            10 -> {
                val s = (p1 as ClientStore)
                val ids = s.db
                    .rawQuery("SELECT id FROM messages WHERE conv = ?", arrayOf(arg))
                    .use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }
                // Sends the result of delete for every message id in the conversation.
                ClientSync.sendIds("sms_delete", s.delete(ids))
            }
            else -> {
                val store = (p1 as ClientStore)
                // A different owner is signed in now: drop the old owner's rows
                // before asking for this one's history.
               if (arg != null && store.meta.getString("owner", null) != arg) {
                  // Rows are erased only when an earlier owner was recorded, so a first sign-in
                  // keeps the existing rows.
                  if (store.meta.getString("owner", null) != null) store.erase()
                  store.meta.edit().putString("owner", arg).apply()
                }
                val features = ClientSync.features
                val plugins = features.contains("sms")
                val ringer = features.contains("calllog")
                val firstSync = !store.meta.getBoolean("synced", false)
                // A first sync asks for the full sms and call history and records which of them it
                // waits for. Later syncs ask for sms only from a day before the newest stored
                // message.
                if (firstSync) {
                    if (plugins || ringer) {
                        ClientSync.waiting =
                            listOfNotNull(if (plugins) "sms" else null, if (ringer) "calls" else null)
                                .toMutableSet()
                        ClientSync.progress = ClientSync.Progress(0, 0, !ringer)
                        if (plugins) Client.link?.send("sms_sync", "full" to true)
                        if (ringer) Client.link?.send("calllog_sync", "full" to true)
                    }
                } else {
                    if (plugins) Client.link?.let {
                        val since =
                            (store.newestTime() ?: System.currentTimeMillis()) -
                                86400000L
                        it.send("sms_sync", "since" to since, "ids" to true)
                    }
                    if (ringer) Client.link?.send("calllog_sync", "full" to true)
                }
                // Contacts are requested on every run, whether or not this is the first sync.
                if ("contacts" in ClientSync.features) Client.link?.send("contacts_sync")
                Client.changed()
            }
        }

        return Unit
    }

}
