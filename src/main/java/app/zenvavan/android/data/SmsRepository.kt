/*
 * Mirrors the phone's SMS store to paired phones as JSON and reports which rows appear, change
 * status, get read or drop out of view. Changes to the SMS table wake observer on a private
 * handler thread. It scans upward from an id/time watermark, tags outgoing rows with the ref of a
 * matching pending send and re-reads rows that were still sending. A one-second debounced
 * emitRemoved then diffs the visible set. Archived threads, trashed ranges and restore deadlines
 * live in archivedAt, trashedUpTo and pendingRestore and are persisted to archive-state; ids
 * hidden by hand persist in hidden-texts. start must run before any events arrive, and stop
 * unregisters everything and ends the thread.
 */
package app.zenvavan.android.data

import android.app.Activity
import android.app.AppOpsManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.PowerManager
import android.os.Process
import android.provider.Telephony
import android.util.Log

import app.zenvavan.android.BridgeService
import app.zenvavan.protocol.ParsedReaction
import app.zenvavan.protocol.ReactionRef
import app.zenvavan.protocol.Reactions

import org.json.JSONObject

import java.io.File
import java.util.concurrent.ConcurrentHashMap

class SmsRepository(
    val context: BridgeService,
    private val names: ContactNames,
    val sims: SimRepository,
) {
    /**
     * Called from the handler thread with one converted row at a time, for new rows and for rows
     * whose send status settled.
     */
    var onMessage: ((JSONObject) -> Unit)? = null
    /**
     * Receives ids that were shown to paired phones and no longer are, whether deleted, archived,
     * trashed or hidden.
     */
    var onRemoved: ((List<Long>) -> Unit)? = null
    var onRead: ((List<Long>) -> Unit)? = null
    var onLog: ((String) -> Unit)? = null

    /**
     * observer, threadObserver, checkArchived, resolveRestores and emitRemoved all run on this one
     * looper, so they never interleave with each other.
     */
    private val thread = HandlerThread("sms").apply { start() }
    private val handler = Handler(thread.looper)
    /**
     * Watermark: the highest _id already reported and its date. The date lets a row that reuses
     * the watermark id with a different date be reported again.
     */
    private var lastId = 0L
    private var lastTime = 0L
    private var unreadIds: Set<Long> = emptySet()
    /**
     * Texts sent from paired phones that are waiting for their provider row. Guarded by locking
     * the list itself; entries older than two minutes are discarded.
     */
    val pendingSends = ArrayList<PendingSend>()
    /**
     * Outgoing row ids last seen as type 4 or 6, re-read on each change until they reach a final
     * status.
     */
    private val sendingIds = LinkedHashSet<Long>()
    /**
     * One id per line; unparsable lines are skipped and a missing file gives an empty set. Every
     * access locks the set.
     */
    val hidden = try {
        File(context.filesDir, "hidden-texts").readLines().mapNotNull { it.toLongOrNull() }.toMutableSet()
    } catch (_: Throwable) {
        mutableSetOf()
    }
    @Volatile private var archiveFailureLogged = false

    /**
     * Diffs the provider's archived threads against archivedAt. A newly archived thread records
     * its newest id, or 0 if it has none. A thread that left the archive moves that id into
     * trashedUpTo and gets a restore deadline. Example: thread 7 archived at newest id 120, then
     * unarchived, gives trashedUpTo[7] = max(old, 120) and pendingRestore[7] = now + 20000.
     */
    @Synchronized
    fun archivedNow(): Set<Long> {
        val now = archivedThreads()
        var changed = false
        for (id in now) if (!archivedAt.containsKey(id)) {
            archivedAt[id] = newestIn(id) ?: 0L
            changed = true
        }
        for (id in (archivedAt.keys - now)) {
            val seen = archivedAt.remove(id) ?: continue
            trashedUpTo.merge(id, seen, ::maxOf)
            // No longer archived: keep its history hidden and settle it once the restore window has passed
            pendingRestore[id] = System.currentTimeMillis() + 20_000
            // The extra 100 ms makes sure the deadline has passed when the resolver runs. One
            // resolver run settles every entry that is due.
            handler.postDelayed(resolveRestores, 20_100)
            changed = true
        }
        if (changed) saveArchive()
        return now
    }

    /**
     * Settles due restore windows. If the thread got a message newer than its hidden watermark,
     * the older texts stay hidden. Otherwise the watermark is dropped so the whole thread shows
     * again. The resolver then re-arms itself for the earliest remaining deadline plus 100 ms, and
     * never less than 100 ms. Example: next = now + 5000 gives a delay of 5100.
     */
    private val resolveRestores = object : Runnable {
        override fun run() {
            val now = System.currentTimeMillis()
            var changed = false
            // Loops over a copy so entries can be removed inside the loop.
            for (id in pendingRestore.entries.toList()) {
                if (id.value > now) continue
                pendingRestore.remove(id.key)
                val seen = trashedUpTo[id.key]
                if (seen != null) {
                    val newer = newestIn(id.key) ?: 0L
                    if (newer > seen) {
                        onLog?.invoke("A new text came into a trashed or archived conversation; its older texts stay hidden from paired phones")
                    } else {
                        trashedUpTo.remove(id.key)
                        onLog?.invoke("A trashed or archived conversation was restored; paired phones get it back at their next catch-up")
                    }
                }
                changed = true
            }
            if (changed) saveArchive()
            val next = pendingRestore.values.minOrNull() ?: return
            handler.postDelayed(this, maxOf(100L, next - now + 100))
        }
    }

    /**
     * at is wall-clock milliseconds and is compared with currentTimeMillis for the two-minute
     * expiry.
     */
    data class PendingSend(val ref: String, val address: String, val body: String, val at: Long, val slot: Int?)

    private val observer = object : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            // Rows were deleted below our watermark: pull it back down before scanning up
            val currentMax = try {
                context.contentResolver.query(Telephony.Sms.CONTENT_URI, arrayOf("MAX(_id)"), null, null, null)
                    ?.use { if (it.moveToFirst()) it.getLong(0) else null }
            } catch (_: Throwable) { null }
            if (currentMax != null && currentMax < lastId) {
                lastId = currentMax
                lastTime = timeOf(lastId)
            }
            // Re-query from the last seen row; skip that row only while its timestamp is unchanged
            val sinceId = lastId
            val sinceTime = lastTime
            // Uses >= so the watermark row itself comes back and a replaced row at that id can be
            // detected. query already leaves out hidden ids.
            for (row in query("_id >= ?", arrayOf(sinceId.toString()))) {
                val id = row.getString("id").toLong()
                // Example: lastId 50 with date 1000. A row 50 with date 1000 is skipped, but a row
                // 50 with date 2000 is reported.
                if (id == sinceId && row.optLong("time") == sinceTime) continue
                // Rows come back ordered by date, not id, so the watermark is only ever raised.
                if (id >= lastId) {
                    lastId = id
                    lastTime = row.optLong("time")
                }
                if (row.getString("box") == "out") {
                    val pending = synchronized(pendingSends) {
                        // The first pending send with the same address and body is consumed, so
                        // two identical sends each claim a separate row.
                        val found = pendingSends.firstOrNull { it.address == row.optString("address") && it.body == row.optString("body") }
                        if (found != null) pendingSends.remove(found)
                        found
                    }
                    // Attaching the ref lets the paired phone tie its send request to this row.
                    if (pending?.ref != null) row.put("ref", pending.ref)
                    if (row.optString("status") == "sending") {
                        sendingIds.add(row.getString("id").toLong())
                    }
                }
                onMessage?.invoke(row)
            }
            synchronized(pendingSends) { pendingSends.removeAll { System.currentTimeMillis() - it.at > 120_000 } }
            // Re-read rows that were still sending to pick up their final status
            if (sendingIds.isNotEmpty()) {
                // Hidden rows are filtered out by query as well, so they fall out of activeIds
                // below together with deleted rows.
                val pending = query("_id IN (${sendingIds.joinToString(",")})", null)
                // Drop any ids whose rows are gone
                val activeIds = pending.map { it.getString("id").toLong() }.toSet()
                sendingIds.retainAll(activeIds)
                for (row in pending) {
                    val state = row.optString("status")
                    if (state == "sending") continue
                    sendingIds.remove(row.getString("id").toLong())
                    if (!isHidden(row.getString("id").toLong())) onMessage?.invoke(row)
                }
            }
            // Deleted unread rows also leave the set and are reported here. Example: before {5,
            // 6}, now {6}, gives onRead([5]).
            val currentUnread = unread()
            val newlyRead = (unreadIds - currentUnread).toList()
            unreadIds = currentUnread
            if (newlyRead.isNotEmpty()) onRead?.invoke(newlyRead)
            // Restarting the delay turns a burst of changes into one removal scan, one second
            // after the last change.
            handler.removeCallbacks(emitRemoved)
            handler.postDelayed(emitRemoved, 1000)
        }
    }

    // Poll archived conversations: often while the screen is on, rarely while it is off
    private var lastArchived: Set<Long>? = null
    /**
     * The first run only records a snapshot. Later runs post emitRemoved when the archived set
     * changes. The chain ends once started is false.
     */
    private val checkArchived = object : Runnable {
        override fun run() {
            val now = archivedNow()
            if (now != lastArchived) {
                onLog?.invoke("Archived or trashed conversations, hidden from paired phones: ${now.size}")
            }
            val before = lastArchived
            if (before != null && now != before) handler.post(emitRemoved)
            lastArchived = now
            if (!started) return
            val pm = context.getSystemService(PowerManager::class.java)
            handler.postDelayed(this, if (pm?.isInteractive == true) 3_000 else 30_000)
        }
    }

    private val threadObserver = object : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            // Check archived conversations at once rather than on the next poll tick
            handler.removeCallbacks(checkArchived)
            handler.post(checkArchived)
        }
    }

    private var knownIds: Set<Long> = emptySet()
    /**
     * If the id query fails, nothing is pruned or reported. The scan drops hidden ids whose rows
     * are gone and trashedUpTo entries whose thread has no rows left, then reports ids that left
     * the visible set. Example: known {1, 2, 3}, and the thread of 3 gets archived, gives
     * onRemoved([3]).
     */
    private val emitRemoved = Runnable {
        val rows = rowsOrNull() ?: return@Runnable
        val all = rows.map { it.first }.toSet()
        synchronized(hidden) { if (hidden.retainAll(all)) saveHidden() }
        if (trashedUpTo.entries.removeIf { rows.none { row -> row.second == it.key } }) saveArchive()
        val now = shown(rows)
        val removed = (knownIds - now).toList()
        knownIds = now
        if (removed.isNotEmpty()) onRemoved?.invoke(removed)
    }

    /**
     * Handles both sent and delivered results. A failed result drops the pending send with that
     * ref, so no provider row will be tagged with it.
     */
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            if (resultCode == Activity.RESULT_OK) return
            val ref = intent.getStringExtra("ref") ?: return
            synchronized(pendingSends) {
                val merged = pendingSends.removeAll { it.ref == ref }
                if (merged) onLog?.invoke("A restored text could not be sent, nothing received it; try again once")
            }
        }
    }

    private var started = false

    /**
     * Thread id to the newest message id seen when the thread was first found archived.
     */
    private val archivedAt = ConcurrentHashMap<Long, Long>()
    // Per thread: the newest message id that stays hidden from paired phones
    val trashedUpTo = ConcurrentHashMap<Long, Long>()
    /**
     * Thread id to the wall-clock millisecond deadline after which its restore is settled.
     */
    private val pendingRestore = ConcurrentHashMap<Long, Long>()

    /**
     * Each line is "a|t|p thread value". Lines without exactly three fields, or with an unparsable
     * number, are skipped. A read failure leaves all maps empty.
     */
    init {
        try {
            File(context.filesDir, "archive-state").readLines().forEach { line ->
                val part = line.split(" ").takeIf { it.size == 3 } ?: return@forEach
                val map = when (part.getOrNull(0)) { "a" -> archivedAt; "t" -> trashedUpTo; "p" -> pendingRestore; else -> return@forEach }
                val target = part.getOrNull(1)?.toLongOrNull() ?: return@forEach
                map[target] = part.getOrNull(2)?.toLongOrNull() ?: return@forEach
            }
        } catch (_: Throwable) {}
    }

    /**
     * All three maps go to a temp file that is then renamed over the real one, so an interrupted
     * write leaves the previous state file in place.
     */
    private fun saveArchive() {
        try {
            val f = File(context.filesDir, "archive-state.tmp")
            f.writeText((archivedAt.map { "a ${it.key} ${it.value}" } + trashedUpTo.map { "t ${it.key} ${it.value}" } + pendingRestore.map { "p ${it.key} ${it.value}" }).joinToString("\n"))
            if (!f.renameTo(File(context.filesDir, "archive-state"))) Log.w("Zenvavan", "archive state not saved")
        } catch (t: Throwable) {
            Log.w("Zenvavan", "archive state not saved: $t")
        }
    }

    fun saveHidden() {
        try {
            val f = File(context.filesDir, "hidden-texts.tmp")
            // Write a temp file, then rename it over the real one
            f.writeText(hidden.joinToString("\n"))
            if (!f.renameTo(File(context.filesDir, "hidden-texts"))) Log.w("Zenvavan", "hidden texts not saved")
        } catch (t: Throwable) {
            Log.w("Zenvavan", "hidden texts not saved: $t")
        }
    }

    /**
     * Keeps ids whose thread is not archived, which are above the thread's trashed watermark, and
     * which are not hidden. Example: rows (10, t3), (11, t3) with trashedUpTo[3] = 10 gives {11}.
     */
    fun shown(rows: List<Pair<Long, Long>>): HashSet<Long> {
        // Refresh the archived state before filtering
        val archived = archivedNow()
        return rows.filter { (id, thread) ->
            thread !in archived && trashedUpTo[thread]?.let { id <= it } != true && !isHidden(id)
        }.mapTo(HashSet()) { it.first }
    }

    fun isHidden(id: Long): Boolean = synchronized(hidden) { id in hidden }

    /**
     * Idempotent while started. The watermark is set here, synchronously, so only rows added after
     * start count as new.
     */
    @Synchronized
    fun start() {
        if (started) return
        started = true
        lastId = maxId()
        lastTime = timeOf(lastId)
        // Posted before the observers are registered, so this setup runs ahead of any observer
        // callback on the same looper.
        handler.post {
            unreadIds = unread()
            val startRows = rowsOrNull() ?: emptyList()
            synchronized(hidden) { if (hidden.retainAll(startRows.map { it.first }.toSet())) saveHidden() }
            knownIds = shown(startRows)
            // Re-arming the restore resolver covers windows loaded from archive-state, which would
            // otherwise never be settled.
            handler.postDelayed(checkArchived, 30_000)
            // Restore windows are persisted; re-arm their resolver across restarts
            if (pendingRestore.isNotEmpty()) handler.postDelayed(resolveRestores, 20_000)
        }
        context.contentResolver.registerContentObserver(Telephony.Sms.CONTENT_URI, true, observer)
        // Watch the conversation table too, for archive changes.
        context.contentResolver.registerContentObserver(Telephony.MmsSms.CONTENT_URI, true, threadObserver)
        // Not exported, so only broadcasts from within this app, such as those built by pending,
        // reach the receiver.
        context.registerReceiver(statusReceiver, IntentFilter().apply {
            addAction(SMS_SENT)
            addAction(SMS_DELIVERED)
        }, Context.RECEIVER_NOT_EXPORTED)
    }

    fun stop() {
        started = false
        context.contentResolver.unregisterContentObserver(observer)
        context.contentResolver.unregisterContentObserver(threadObserver)
        handler.removeCallbacks(checkArchived)
        handler.removeCallbacks(resolveRestores)
        try { context.unregisterReceiver(statusReceiver) } catch (_: Throwable) {}
        thread.quitSafely()
    }

    /**
     * Falls back to 0 when the query fails or returns no cursor.
     */
    private fun maxId(): Long = try {
        context.contentResolver.query(Telephony.Sms.CONTENT_URI, arrayOf("MAX(_id)"), null, null, null)
            ?.use { if (it.moveToFirst()) it.getLong(0) else 0L } ?: 0L
    } catch (_: Throwable) { 0L }

    private fun timeOf(id: Long): Long = try {
        context.contentResolver.query(
            Telephony.Sms.CONTENT_URI, arrayOf("date"), "_id = ?", arrayOf(id.toString()), null,
        )?.use { if (it.moveToFirst()) it.getLong(0) else 0L } ?: 0L
    } catch (_: Throwable) { 0L }

    /**
     * Rows come back in date order. Rows of unmapped types are dropped by toJson and hidden ids
     * are filtered out. Any failure yields an empty list.
     */
    fun query(selection: String?, args: Array<String>?): List<JSONObject> = try {
        context.contentResolver.query(Telephony.Sms.CONTENT_URI, COLUMNS, selection, args, "date ASC")
            ?.use { generateSequence { if (it.moveToNext()) it else null }.mapNotNull { row -> row.toJson() }.filter { item -> !isHidden(item.getString("id").toLong()) }.toList() }
            ?: emptyList()
    } catch (t: Throwable) {
        Log.w("Zenvavan", "sms query failed: $t")
        emptyList()
    }

    /**
     * Null when the thread has no rows or the query fails.
     */
    private fun newestIn(thread: Long): Long? = try {
        context.contentResolver.query(
            Telephony.Sms.CONTENT_URI, arrayOf("MAX(_id)"), "thread_id = ?", arrayOf(thread.toString()), null,
        )?.use { if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else null }
    } catch (_: Throwable) { null }

    /**
     * On failure the reason goes to onLog only once. The empty result makes archivedNow treat
     * every recorded thread as unarchived.
     */
    private fun archivedThreads(): Set<Long> {
        return try {
            context.contentResolver.query(
                THREADS_URI,
                arrayOf("_id"),
                "archived = 1",
                null, null,
            )?.use { generateSequence { if (it.moveToNext()) it.getLong(0) else null }.toSet() } ?: emptySet()
        } catch (t: Throwable) {
            Log.w("Zenvavan", "archived threads query failed: $t")
            if (!archiveFailureLogged) onLog?.invoke("Archived conversations can't be read on this phone: $t")
            archiveFailureLogged = true
            emptySet()
        }
    }

    /**
     * Type 3 (drafts) is excluded. Null signals a failed query, as distinct from an empty table.
     */
    fun rowsOrNull(): List<Pair<Long, Long>>? = try {
        context.contentResolver.query(
            Telephony.Sms.CONTENT_URI, arrayOf("_id", "thread_id"), "type != ?", arrayOf("3"), null,
        )?.use { generateSequence { if (it.moveToNext()) Pair(it.getLong(0), it.getLong(1)) else null }.toList() }
    } catch (t: Throwable) {
        Log.w("Zenvavan", "sms id query failed: $t")
        null
    }

    /**
     * The request code hashes action plus ref, so sent and delivered intents for the same ref stay
     * distinct. FLAG_UPDATE_CURRENT refreshes the extras of an existing match.
     */
    fun pending(action: String, ref: String): PendingIntent =
        PendingIntent.getBroadcast(
            context, (action + ref).hashCode(),
            Intent(action).setPackage(context.packageName).putExtra("ref", ref),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /**
     * True only when the write_sms app op is MODE_ALLOWED; any exception counts as not allowed.
     */
    val canWrite: Boolean
        get() = try {
            context.getSystemService(AppOpsManager::class.java)!!
                .unsafeCheckOpNoThrow("android:write_sms", Process.myUid(), context.packageName) ==
                AppOpsManager.MODE_ALLOWED
        } catch (_: Throwable) {
            false
        }

    /**
     * Ids are applied in chunks of 200 to keep each IN clause bounded, and the affected counts are
     * summed. An exception in any chunk returns 0 even though earlier chunks were already applied.
     */
    fun write(ids: ArrayList<Long>, dbCall: (String) -> Int): Int {
        if (ids.isEmpty() || !canWrite) return 0
        return try {
            ids.chunked(200).sumOf { chunk -> dbCall("_id IN (${chunk.joinToString(",")})") }
        } catch (t: Throwable) {
            Log.w("Zenvavan", "sms write failed: $t")
            0
        }
    }

    fun delete(ids: ArrayList<Long>): Int = write(ids) { where ->
        context.contentResolver.delete(Telephony.Sms.CONTENT_URI, where, null)
    }

    /**
     * Sets both read and seen on the matched rows.
     */
    fun markRead(ids: ArrayList<Long>): Int = write(ids) { where ->
        context.contentResolver.update(
            Telephony.Sms.CONTENT_URI, ContentValues().apply { put("read", 1); put("seen", 1) }, where, null)
    }

    /**
     * Incoming (type 1) rows with read = 0. On failure it returns the previous snapshot, so no
     * false read events are raised.
     */
    private fun unread(): Set<Long> = try {
        context.contentResolver.query(
            Telephony.Sms.CONTENT_URI, arrayOf("_id"), "type = ? AND read = 0", arrayOf("1"), null,
        )?.use { generateSequence { if (it.moveToNext()) it.getLong(0) else null }.toSet() } ?: emptySet()
    } catch (_: Throwable) { unreadIds }

    /**
     * The JvmName avoids a JVM signature clash with the private extension, which also compiles to
     * toJson(Cursor). The cursor must use the COLUMNS order.
     */
    @JvmName("rowJson")
    fun toJson(cursor: Cursor): JSONObject? = cursor.toJson()

    /**
     * Reads columns by index in COLUMNS order. Types map as 1 in/received, 2 out/delivered when
     * status is 0 and sent otherwise, 4 and 6 sending, 5 failed; any other type, or a null
     * address, yields null. The sim slot is added only on dual-SIM phones, and read only for
     * incoming rows.
     */
    private fun Cursor.toJson(): JSONObject? {
        val type = getInt(5)
        val (box, status) = when (type) {
            1 -> "in" to "received"
            2 -> "out" to if (getInt(6) == 0) "delivered" else "sent"
            4, 6 -> "out" to "sending"
            5 -> "out" to "failed"
            else -> return null
        }
        val address = getString(2) ?: return null
        val body = getString(3) ?: ""
        val id = getLong(0)
        val sub = getInt(7)
        return JSONObject()
            .put("id", id.toString())
            .put("thread", getLong(1).toString())
            .put("address", address)
            .put("name", names.lookup(address))
            .put("body", body)
            .put("time", getLong(4))
            .put("box", box)
            .put("status", status)
            .also {
                if (sims.dual) {
                    val slotNum = sims.slotOfSub(sub)
                    if (slotNum != null) it.put("sim", slotNum)
                }
                if (box == "in") it.put("read", getInt(8) != 0)
            }
            .also { msg ->
                reactionHeader(body, id, getLong(1), getLong(4))?.let { r ->
                    msg.put("reaction", JSONObject().put("id", r.to).put("emoji", r.emoji).also { o -> if (r.removed) o.put("removed", true) })
                }
            }
    }

    // A reaction text quotes the message it reacts to; find that message among the recent ones of the thread
    private fun reactionHeader(body: String, id: Long, thread: Long, time: Long): ReactionRef? {
        // Only bodies of six or more characters that contain a quote mark are parsed. verbForm is
        // tried first, then removedForm, reactedForm and googleForm, in that order.
        val text = body.trim()
        val reaction: ParsedReaction? =
            if (text.length >= 6 && (text.contains('\u201c') || text.contains('"') || text.contains('\u00ab') || text.contains('\u201e'))) {
                val verb = Reactions.verbForm.matchEntire(text)
                if (verb != null) {
                    ParsedReaction(Reactions.verbs.getValue(verb.groupValues[1]), verb.groupValues[2], false)
                } else {
                    Reactions.removedForm.matchEntire(text)?.let { m ->
                        (Reactions.removals[m.groupValues[1]] ?: m.groupValues[1].takeIf { Reactions.isEmoji(it) })
                            ?.let { ParsedReaction(it, m.groupValues[2], true) }
                    } ?: Reactions.reactedForm.matchEntire(text)?.let { m ->
                        m.groupValues[1].takeIf { Reactions.isEmoji(it) }?.let { ParsedReaction(it, m.groupValues[2], false) }
                    } ?: Reactions.googleForm.matchEntire(text)?.let { m ->
                        m.groupValues[1].takeIf { Reactions.isEmoji(it) }?.let { ParsedReaction(it, m.groupValues[2], false) }
                    }
                }
            } else {
                null
            }
        if (reaction == null) return null
        // The target is the newest earlier non-draft message in the same thread whose body matches
        // the quoted text. Without a parse or a target, the row carries no reaction.
        val target = try {
            context.contentResolver.query(
                Telephony.Sms.CONTENT_URI, arrayOf("_id", "body"),
                "thread_id = ? AND _id <> ? AND date <= ? AND type != 3",
                arrayOf(thread.toString(), id.toString(), time.toString()),
                "date DESC LIMIT 60",
            )?.use { c ->
                generateSequence { if (c.moveToNext()) Pair(c.getLong(0), c.getString(1) ?: "") else null }
                    .firstOrNull { Reactions.matches(reaction.quoted, it.second) }?.first
            }
        } catch (t: Throwable) {
            Log.w("Zenvavan", "reaction lookup failed: $t")
            null
        } ?: return null
        return ReactionRef(target.toString(), reaction.emoji, reaction.removed)
    }

    companion object {
        val THREADS_URI: Uri = Uri.parse("content://mms-sms/conversations?simple=true")
        /**
         * Order matters: Cursor.toJson reads these by position, so reordering them breaks row
         * conversion.
         */
        val COLUMNS = arrayOf("_id", "thread_id", "address", "body", "date", "type", "status", "sub_id", "read")
        const val SMS_SENT = "app.zenvavan.android.SMS_SENT"
        const val SMS_DELIVERED = "app.zenvavan.android.SMS_DELIVERED"
    }
}
