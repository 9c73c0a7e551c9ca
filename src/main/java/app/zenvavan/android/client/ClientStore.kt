/*
 * Keeps a local SQLite copy of texts, calls and contacts, plus preference-backed metadata, and
 * serializes access on one named background thread. Incoming texts go through upsert, which
 * refuses ids recorded as deleted, carries over stored reactions and keeps one row per ref.
 * Deletions leave tombstone ids behind unless the id starts with "ref:". Every write ends in
 * changed(), which bumps version before calling Client.changed(). The suspend helpers run their
 * queries through read, which moves onto the store thread; post queues work there without waiting.
 */
package app.zenvavan.android.client

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import androidx.core.database.sqlite.transaction

import app.zenvavan.android.FrameServerAction
import app.zenvavan.android.data.openDatabase
import app.zenvavan.protocol.ReactionRef

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext

import org.json.JSONObject
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

class ClientStore(context: Context) {
    /**
     * Schema version 3: onCreate builds the current tables directly, while onUpgrade only adds the
     * columns that older files lack.
     */
    val helper = object : SQLiteOpenHelper(context, "client.db", null, 3) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                """CREATE TABLE messages (id TEXT PRIMARY KEY, conv TEXT NOT NULL, address TEXT NOT NULL, name TEXT,
                body TEXT NOT NULL, time INTEGER NOT NULL, box INTEGER NOT NULL, status TEXT, ref TEXT, sim INTEGER, read INTEGER NOT NULL,
                react_to TEXT, react_emoji TEXT, react_removed INTEGER)"""
            )
            // conv,time serves the per-conversation latest-message lookup, the second index
            // matches the unread count (conv, box = 0, read = 0), and ref serves upsert's delete
            // by ref.
            db.execSQL("CREATE INDEX messages_conv ON messages (conv, time)")
            db.execSQL("CREATE INDEX messages_unread ON messages (conv, box, read)")
            db.execSQL("CREATE INDEX messages_ref ON messages (ref)")
            // Tombstones: upsert checks this table and refuses any id listed here.
            db.execSQL("CREATE TABLE deleted (id TEXT PRIMARY KEY)")
            db.execSQL("CREATE TABLE calls (number TEXT, name TEXT, time INTEGER, duration INTEGER, type TEXT, sim INTEGER)")
            db.execSQL("CREATE TABLE contacts (name TEXT, numbers TEXT, id TEXT)")
        }

        // Each step is gated on old alone, so a version 1 file gets both steps in order:
        // contacts.id first, then the three reaction columns.
        override fun onUpgrade(db: SQLiteDatabase, old: Int, new: Int) {
            if (old < 2) db.execSQL("ALTER TABLE contacts ADD COLUMN id TEXT")
            if (old < 3) {
                db.execSQL("ALTER TABLE messages ADD COLUMN react_to TEXT")
                db.execSQL("ALTER TABLE messages ADD COLUMN react_emoji TEXT")
                db.execSQL("ALTER TABLE messages ADD COLUMN react_removed INTEGER")
            }
        }
    }
    val meta = context.getSharedPreferences("client_store", Context.MODE_PRIVATE)
    /**
     * One thread means blocks from read and post run one at a time, in submission order.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "client-store") }
    val dispatcher = executor.asCoroutineDispatcher()
    /**
     * Opened on first use, which read and post place on the store thread.
     */
    val db: SQLiteDatabase by lazy { openDatabase() }
    /**
     * Counts changes since the store was created; it rises once per changed() call.
     */
    val version = AtomicInteger()

    fun changed() {
        version.incrementAndGet()
        Client.changed()
    }

    /**
     * Suspends the caller until block has run on the store thread and returns its result.
     */
    suspend fun <T> read(block: ClientStore.() -> T): T =
        withContext(dispatcher) { block() }

    /** [read] in the compiled form a hand-written coroutine body calls: its continuation passed, COROUTINE_SUSPENDED while the block runs. */
    @Suppress("UNCHECKED_CAST")
    @JvmName("readFrom")
    fun <T> read(block: ClientStore.() -> T, continuation: Continuation<*>): Any? =
        (suspend { read(block) }).startCoroutineUninterceptedOrReturn(continuation as Continuation<T>)

    /**
     * Fire and forget: the caller gets no result and does not wait for the block.
     */
    fun post(block: ClientStore.() -> Unit) = executor.execute { block() }

    fun deletedIds(): Set<String> = db
        .rawQuery("SELECT id FROM deleted", null)
        .use { cursor -> buildSet { while (cursor.moveToNext()) add(cursor.getString(0)) } }

    /**
     * The join keeps each conversation's rows at its latest time, and GROUP BY m.conv folds ties
     * at that time into one row. Extra columns: 10 counts incoming unread rows, 11 is the first
     * non-empty name, 12 tells whether any outgoing row exists.
     */
    fun conversations(): List<Conversation> = db.rawQuery(
        """SELECT m.conv, m.address, m.id, m.body, m.time, m.box, m.status, m.ref, m.sim, m.read,
            (SELECT COUNT(*) FROM messages u WHERE u.conv = m.conv AND u.box = 0 AND u.read = 0),
            (SELECT n.name FROM messages n WHERE n.conv = m.conv AND n.name IS NOT NULL AND n.name <> '' LIMIT 1),
            EXISTS (SELECT 1 FROM messages o WHERE o.conv = m.conv AND o.box = 1)
        FROM messages m JOIN (SELECT conv, MAX(time) AS t FROM messages GROUP BY conv) l ON l.conv = m.conv AND l.t = m.time
        GROUP BY m.conv ORDER BY m.time DESC""", null
    ).use { cursor ->
        buildList {
            while (cursor.moveToNext()) {
                // Box 0 maps to incoming, a null status to "", and a null sim stays null. The
                // reaction is null because the query does not select reaction columns.
                add(
                    Conversation(
                        cursor.getString(0), cursor.getString(1), cursor.getString(11),
                        TextMessage(
                            cursor.getString(2), cursor.getString(1), cursor.getString(11), cursor.getString(3), cursor.getLong(4),
                            cursor.getInt(5) == 0, cursor.getString(6).orEmpty(), cursor.getString(7),
                            if (cursor.isNull(8)) null else cursor.getInt(8), cursor.getInt(9) == 1, null
                        ),
                        cursor.getInt(10), cursor.getInt(12) == 1
                    )
                )
            }
        }
    }

    /** Returns true when the message was not stored before; deleted ids are never stored again. */
    fun upsert(m: TextMessage): Boolean {
        val ref = m.ref
        // The tombstone check runs before the transaction, so a deleted id returns false without
        // writing or calling changed().
        val exists = db.rawQuery("SELECT 1 FROM deleted WHERE id = ?", arrayOf(m.id)).use { it.moveToFirst() }
        if (exists) return false
        val r = db
        var isNew = false

        r.beginTransaction()
        try {
            // Keep a reaction already stored for the same ref or id
            val reaction = m.reaction ?: ref?.let { reactionOf("ref = ?", arrayOf(it)) } ?: reactionOf("id = ?", arrayOf(m.id))
            // Leaves at most one row per ref: a row under another id with the same ref, such as a
            // "ref:" placeholder, gives way to this id.
            if (ref != null) r.delete("messages", "ref = ? AND id <> ?", arrayOf(ref, m.id))
            val existingRead = existingRead(m.id)
            // A null result means no row has this id yet, so the message counts as new.
            isNew = existingRead == null
            // CONFLICT_REPLACE overwrites the row with the same id. Passing existingRead == true
            // keeps a message read once it has been read.
            r.insertWithOnConflict("messages", null, values(m.copy(reaction = reaction), existingRead == true), SQLiteDatabase.CONFLICT_REPLACE)
            r.setTransactionSuccessful()
        } finally {
            r.endTransaction()
        }

        changed()
        return isNew
    }

    fun existingRead(id: String): Boolean? = db.rawQuery("SELECT read FROM messages WHERE id = ?", arrayOf(id))
        .use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) == 1 else null }

    /**
     * Ids starting with "ref:" are removed but not tombstoned. Only numeric ids are returned:
     * ["42", "ref:x"] gives [42].
     */
    fun delete(ids: List<String>): ArrayList<Long> {
        db.transaction {
            ids.forEach { id ->
                delete("messages", "id = ?", arrayOf(id))
                if (!id.startsWith("ref:")) insertWithOnConflict("deleted", null, ContentValues().apply { put("id", id) }, SQLiteDatabase.CONFLICT_IGNORE)
            }
        }
        changed()
        return ids.mapNotNullTo(arrayListOf(), String::toLongOrNull)
    }

    /**
     * where is pasted into the SQL and args bind its placeholders. A row whose emoji is null makes
     * the whole function return null.
     */
    fun reactionOf(where: String, args: Array<String>): ReactionRef? = db.rawQuery(
        "SELECT react_to, react_emoji, react_removed FROM messages WHERE $where AND react_to IS NOT NULL LIMIT 1", args
    ).use { c ->
        if (!c.moveToFirst()) null
        else ReactionRef(c.getString(0), c.getString(1) ?: return null, c.getInt(2) == 1)
    }

    /**
     * Rows with "ref:" ids are ignored. On an empty set MAX yields one NULL row, which becomes
     * null.
     */
    fun newestTime(): Long? = db
        .rawQuery("SELECT MAX(time) FROM messages WHERE id NOT LIKE 'ref:%'", null)
        .use { cursor -> cursor.takeIf(Cursor::moveToFirst)?.takeUnless { it.isNull(0) }?.getLong(0) }

    /**
     * A contact match wins. Otherwise the conv column is searched with the same key, since
     * values() stores conv as PhoneKey.of(address).
     */
    fun nameFor(number: String): String? {
        val key = PhoneKey.of(number)
        contacts().firstOrNull { c -> c.numbers.any { PhoneKey.of(it.first) == key } }?.let { return it.name }
        return db.rawQuery(
            "SELECT name FROM messages WHERE conv = ? AND name IS NOT NULL AND name <> '' LIMIT 1",
            arrayOf(key)
        ).use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }

    fun contactFor(number: String): Contact? {
        val key = PhoneKey.of(number)
        // A linear scan that reloads and parses every contact on each call.
        return contacts().firstOrNull { c -> c.numbers.any { PhoneKey.of(it.first) == key } }
    }

    fun contacts(): List<Contact> = db
        .rawQuery("SELECT name, numbers, id FROM contacts ORDER BY name COLLATE NOCASE", null)
        .use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    // Each entry is an object with number and label. Unparseable text gives an
                    // empty list, and optString turns missing fields into "".
                    val numbers = runCatching { org.json.JSONArray(cursor.getString(1)) }.getOrDefault(org.json.JSONArray())
                    add(
                        Contact(
                            cursor.getString(0).orEmpty(),
                            List(numbers.length()) { index -> numbers.getJSONObject(index).let { it.optString("number") to it.optString("label") } },
                            cursor.getString(2)
                        )
                    )
                }
            }
        }

    /**
     * limit is pasted into the SQL. The newest calls come first.
     */
    fun calls(limit: Int) = db
        .rawQuery("SELECT number, name, time, duration, type, sim FROM calls ORDER BY time DESC LIMIT $limit", null)
        .use { c ->
            buildList {
                while (c.moveToNext()) {
                    add(
                        CallEntry(
                            c.getString(0).orEmpty(), c.getString(1), c.getLong(2), c.getInt(3),
                            c.getString(4).orEmpty(), if (c.isNull(5)) null else c.getInt(5)
                        )
                    )
                }
            }
        }

    /**
     * Parsed again on every access. A missing key falls back to "{}", and invalid JSON yields an
     * empty object.
     */
    val filters: JSONObject get() = runCatching { JSONObject(meta.getString("filters", "{}")!!) }.getOrDefault(JSONObject())

    /** The name the keypad shows for the digits typed so far. */
    suspend fun contactName(digits: String): String? = if (digits.isEmpty()) null else read { nameFor(digits) }

    /**
     * A contact whose id is not numeric gives null.
     */
    suspend fun contactIdFor(number: String): Long? = read { contactFor(number)?.id?.toLongOrNull() }

    suspend fun recentCalls(): List<CallEntry> = read { calls(200) }

    /** Deletes texts here and asks the bridge to delete them too. */
    fun withoutMessages(ids: List<String>) = ClientSync.sendIds("sms_delete", delete(ids))

    /** Deletes a whole conversation here and on the bridge (FrameServerAction 10). */
    fun withoutConversation(key: String) {
        FrameServerAction(10, key).invoke(this)
    }

    /**
     * All four tables are cleared in one transaction, then every preference in client_store, and
     * only then are observers notified.
     */
    fun erase() {
        db.transaction {
            listOf("messages", "deleted", "calls", "contacts").forEach { delete(it, null, null) }
        }
        meta.edit().clear().apply()
        changed()
    }

    companion object {
        /** Row for the messages table; box is 0 for incoming and 1 for outgoing messages. */
        @JvmStatic
        fun values(m: TextMessage, wasRead: Boolean): ContentValues = ContentValues().apply {
            put("id", m.id)
            put("conv", PhoneKey.of(m.address))
            put("address", m.address)
            put("name", m.name)
            put("body", m.body)
            put("time", m.time)
            put("box", if (m.incoming) 0 else 1)
            put("status", m.status)
            put("ref", m.ref)
            // Left out when null, so the column stays NULL and reads back as a null sim.
            m.sim?.let { put("sim", it) }
            // Outgoing rows are always marked read, so only incoming rows (box 0) can count as
            // unread.
            put("read", if (m.read || wasRead || !m.incoming) 1 else 0)
            m.reaction?.let {
                put("react_to", it.to)
                put("react_emoji", it.emoji)
                put("react_removed", if (it.removed) 1 else 0)
            }
        }
    }
}
