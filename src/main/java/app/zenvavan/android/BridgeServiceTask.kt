/*
 * Runs one request from a connected device, identified by its slot name, against the state held by
 * BridgeService. When kind is 0, run goes to handleMessage, which reads the frame type "t". It
 * either acts right away (answer, hang up, hold, DTMF, dial, sending and deleting texts, filters,
 * presence) or queues a new task of kind 1 to 4 on service.io or service.sync to do a content
 * provider query. Those tasks read SMS, contacts or call log rows and send them back in batches.
 * The handlers share callState, answerRequested/answerBy, dialRequested/dialBy, bridged/owner and
 * the second call, and check ownership so only the owning device can control a bridged call. The
 * "notify" slot needs a one-shot notifyGrant that matches the single id it asks for, and it is
 * disconnected once those texts are sent.
 */
package app.zenvavan.android

import android.provider.CallLog
import android.provider.Telephony
import android.telecom.VideoProfile
import android.telephony.SmsManager
import android.util.Log
import android.view.KeyEvent

import app.zenvavan.android.data.ContactsRepository
import app.zenvavan.android.data.SmsRepository

import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

/**
 * Work done for one client frame. [kind] picks the job:
 * 0 handles the frame itself, 1 syncs texts, 2 sends the texts asked for by id,
 * 3 saves a contact, anything else syncs the call log.
 */
class BridgeServiceTask(
    private val service: BridgeService,
    private val slot: String,
    private val message: JSONObject,
    private val kind: Int,
) : Runnable {
    /**
     * Within this class, tasks of kinds 1 to 4 are created only by handleMessage. Each is queued
     * after its read permission check, except kind 3, whose permissions saveContact checks itself.
     */
    override fun run() {
        when (kind) {
            0 -> handleMessage()
            1 -> syncTexts()
            2 -> sendTexts()
            3 -> saveContact()
            else -> syncCallLog()
        }
    }

    private fun handleMessage() {
        // The time is stamped before any slot filtering, so frames that are then ignored still
        // count as activity for the slot.
        service.lastFrame[slot] = System.currentTimeMillis()
        // The notification slot may only fetch texts or ping.
        if (slot == "notify" && message.optString("t") !in setOf("sms_get", "ping")) return
        // The grant is cleared before it is compared, so each grant admits at most one sms_get. No
        // grant, no ids, more than one id or a different id drops the connection. For example,
        // grant "42" with ids ["42","43"] disconnects.
        if (slot == "notify" && message.optString("t") == "sms_get") {
            val expected = service.notifyGrant
            service.notifyGrant = null
            val ids = message.optJSONArray("ids")
            if (expected == null || ids == null || ids.length() != 1 || ids.optString(0) != expected) {
                service.client.disconnect(slot)
                return
            }
        }
        // The widget slot may only ping.
        if (slot == "widget" && message.optString("t") != "ping") return
        // Frame types not listed below are ignored and get no reply.
        when (message.optString("t")) {
            "sms_get" -> {
                // Without READ_SMS the frame ends quietly, and a notify grant has already been
                // spent by this point.
                if (!service.granted("android.permission.READ_SMS")) return
                service.io.execute(BridgeServiceTask(service, slot, message, 2))
            }
            "answer" -> {
                // An answer whose id names the waiting second call is handled apart from the
                // primary ringing call.
                val second = service.second?.takeIf { it.id == message.optString("id") }
                if (second != null) {
                    // Only the first answer to the second call counts. While a call is bridged,
                    // only its owner may take the second one.
                    if (second.answered || service.bridged && service.owner != slot) return
                    second.answered = true
                    second.by = slot
                    val calls = service.calls
                    val call = second.call
                    // The call is read into a local before posting, so the lambda on calls.main
                    // answers the call seen here even if service.second changes first.
                    calls.main.post { call?.answer(VideoProfile.STATE_AUDIO_ONLY) }
                    BridgeService.log("Second call answered by " + service.peerName(slot))
                    return
                }
                // The primary call is answered only while it rings and no answer is pending, so
                // taps from several devices lead to one answer.
                if (service.callState != "ringing" || service.answerRequested) return
                if (!service.engine.connected) {
                    service.client.send(
                        slot, JSONObject().put("t", "error").put("code", "engine").put(
                            "msg",
                            "Call audio isn't running on the phone with the SIM, so the call can't be taken here. Open Zenvavan on that phone."
                        )
                    )
                    BridgeService.log("Answer refused: call audio isn't running")
                    return
                }
                // The flag and the answering slot are set before accepting, so a second answer
                // frame returns at the check above, and hangup rules can tell who answered.
                service.answerRequested = true
                service.answerBy = slot
                val calls = service.calls
                // acceptRingingCall can throw, for example a SecurityException without the answer
                // permission. In that case a CALL key event goes through the engine instead.
                try {
                    calls.telecom.acceptRingingCall()
                } catch (e: Throwable) {
                    Log.w("Zenvavan", "answer failed: $e")
                    service.engine.send("key", "code" to KeyEvent.KEYCODE_CALL)
                }
                BridgeService.log("Answer requested by " + service.peerName(slot))
            }
            "hangup", "reject" -> {
                // With no call, a hangup only cancels a pending dial, and only for the device that
                // asked for that dial.
                if (service.callState == "idle") {
                    if (service.dialBy != slot) return
                    service.dialRequested = null
                    service.dialBy = null
                    return
                }
                // Allowed when the call is not bridged or this slot owns it. For a ringing call
                // whose answer was already requested, only the answering slot may end it.
                if ((!service.bridged || service.owner == slot) &&
                    (service.callState != "ringing" || !service.answerRequested || service.answerBy == slot)
                ) {
                    val id = message.optString("id")
                    // A matching second call is ended by id, otherwise the primary call.
                    val call = service.second?.takeIf { it.id == id }?.call ?: service.primaryCall
                    if (call != null) {
                        service.calls.main.post { call.disconnect() }
                    } else {
                        // Without a Call object, telecom endCall is tried. If it returns false or
                        // throws, an ENDCALL key event is sent through the engine.
                        val calls = service.calls
                        val ended = try {
                            calls.telecom.endCall()
                        } catch (e: Throwable) {
                            Log.w("Zenvavan", "end failed: $e")
                            false
                        }
                        if (!ended) service.engine.send("key", "code" to KeyEvent.KEYCODE_ENDCALL)
                    }
                    // Answer and bridge state is reset unless the frame named the second call or
                    // an answered second call remains. For example, with second call "b" answered,
                    // a hangup of "a" keeps the bridge for "b".
                    if (service.second?.id != message.optString("id") && service.second?.answered != true) {
                        service.answerRequested = false
                        service.answerBy = null
                        service.bridged = false
                        service.owner = null
                        service.dropUnbridgedAudio()
                    }
                    BridgeService.log("Hang up requested by " + service.peerName(slot))
                }
            }
            "test_ack" -> {
                // remove returns null for unknown or already-acknowledged ids, so each test is
                // reported once. The start time comes from wakeTests: a start 1500 ms ago gives
                // 1.5 in the message.
                val started = service.wakeTests.remove(message.optString("id")) ?: return
                val ms = System.currentTimeMillis() - started
                service.wakeTestResult = service.getString(R.string.wake_test_ok, ms / 1000.0)
                // Only the last five characters of the test id go to the log.
                BridgeService.log("Test ${message.optString("id").takeLast(5)}: iPhone woke and answered in $ms ms")
            }
            "filters_set" -> {
                val filters = service.filters
                // The filters are updated from the frame, then their JSON goes out through
                // client.send without a slot.
                filters.update(message)
                service.client.send(filters.json())
                // blocked is read under the filters lock, because another thread may replace it.
                val blocked = synchronized(filters) { filters.blocked }
                BridgeService.log(
                    "Blocked numbers: ${blocked.size}, ad filter ${if (filters.prefs.getBoolean("spam", true)) "on" else "off"}"
                )
            }
            "sms_delete" -> {
                val ids = message.optJSONArray("ids") ?: JSONArray()
                // With org.json, optLong gives 0 for entries that are not numbers, so those and
                // non-positive ids are dropped before any local work.
                val numbers = (0 until ids.length()).map { ids.optLong(it) }.filter { it > 0L }
                val sms = service.sms
                // Ids are hidden before the provider delete, so they stay out of later syncs even
                // if deleting fails. saveHidden runs only when addAll added something new.
                synchronized(sms.hidden) { if (sms.hidden.addAll(numbers)) sms.saveHidden() }
                val deleted = sms.delete(ArrayList(numbers))
                BridgeService.log("Texts deleted on ${service.peerName(slot)}: ${ids.length()}, on this phone: $deleted")
                val client = service.client
                val removed = JSONObject().put("t", "sms_removed").put("ids", ids).toString()
                // Tell the other main devices, not the one that asked.
                val others = synchronized(client.slots) {
                    // The peer list is copied under the client.slots lock and written to after it
                    // is released.
                    client.slots.filterKeys { isMain(it) && it != slot }.values.toList()
                }
                for (connection in others) {
                    // The other peers get the ids array exactly as received.
                    connection.enqueue(FrameServer.Connection.Kind.MESSAGE) { it.sendJson(removed) }
                }
                // Reply order: if rows were deleted here, say so with android true. Otherwise,
                // with the engine connected, forward the delete and remember deleteBy for its
                // answer. If neither works, reply with android false.
                if (deleted > 0) {
                    client.send(slot, JSONObject().put("t", "sms_deleted").put("ids", ids).put("android", true))
                } else if (service.engine.connected) {
                    service.deleteBy = slot
                    service.engine.send(JSONObject().put("t", "sms_delete").put("ids", ids))
                } else {
                    client.send(slot, JSONObject().put("t", "sms_deleted").put("ids", ids).put("android", false))
                }
            }
            "sms_read" -> {
                val ids = message.optJSONArray("ids") ?: JSONArray()
                val sms = service.sms
                val numbers = (0 until ids.length()).map { ids.optLong(it) }.filter { it > 0L }
                // If any row was marked read locally, that is enough. Otherwise the non-empty
                // request goes to the engine when it is running.
                if (sms.markRead(ArrayList(numbers)) > 0) return
                if (service.engine.connected && ids.length() > 0) {
                    service.engine.send(JSONObject().put("t", "sms_mark_read").put("ids", ids))
                }
            }
            "sms_send" -> {
                val to = message.optString("to").trim()
                val body = message.optString("body")
                val ref = message.optString("ref")
                // Missing "to", missing "body" or no SEND_SMS skips sending and falls through to
                // the failure reply below.
                if (to.isNotEmpty() && body.isNotEmpty() && service.granted("android.permission.SEND_SMS")) {
                    val sms = service.sms
                    val sim = service.optSim(message)
                    val sent = try {
                        // A null SmsManager makes !! throw, and the catch below turns that into a
                        // failed send.
                        var manager = sms.context.getSystemService(SmsManager::class.java)!!
                        if (sim != null) {
                            // The SIM slot is mapped to a subscription id. An unknown slot or a
                            // null from createForSubscriptionId keeps the default manager.
                            val sub = sms.sims.subOfSlot(sim)
                            if (sub != null) manager = manager.createForSubscriptionId(sub) ?: manager
                        }
                        val parts = manager.divideMessage(body)
                        // sendMultipartTextMessage takes one sent and one delivered PendingIntent
                        // per part, so both lists are built from parts, each tagged with the same
                        // ref.
                        val sentIntents = ArrayList(parts.map { sms.pending("app.zenvavan.android.SMS_SENT", ref) })
                        val deliveredIntents =
                            ArrayList(parts.map { sms.pending("app.zenvavan.android.SMS_DELIVERED", ref) })
                        // The pending entry is recorded under its lock before the send call, with
                        // the time and SIM used.
                        synchronized(sms.pendingSends) {
                            sms.pendingSends.add(
                                SmsRepository.PendingSend(ref, to, body, System.currentTimeMillis(), sim)
                            )
                        }
                        manager.sendMultipartTextMessage(to, null, parts, sentIntents, deliveredIntents)
                        true
                    } catch (e: Throwable) {
                        Log.w("Zenvavan", "send failed: $e")
                        false
                    }
                    if (sent) {
                        BridgeService.log("Text to ${BridgeService.masked(to)} sent for ${service.peerName(slot)}")
                        return
                    }
                }
                // A failed or skipped send returns the text to the asker as an outgoing message
                // with id "ref:" plus the ref and status "failed".
                service.client.send(
                    slot, JSONObject().put("t", "sms").put(
                        "message", JSONObject().put("id", "ref:$ref").put("ref", ref).put("address", to)
                            .put("body", body).put("time", System.currentTimeMillis()).put("box", "out")
                            .put("status", "failed")
                    )
                )
            }
            "sms_sync" -> {
                if (!service.granted("android.permission.READ_SMS")) return
                // The sync runs later as kind 1 on service.sync.
                service.sync.execute(BridgeServiceTask(service, slot, message, 1))
            }
            "ack" -> {
                // Acks are taken from the push slot or from a known iOS peer. Other slots are
                // ignored.
                if (slot != "push") {
                    val peer = service.peers[slot]
                    if (peer == null || !peer.ios) return
                }
                // Once the set holds more than 200 ids it is emptied in one step, which bounds its
                // size but forgets every earlier ack.
                if (service.acked.size > 200) service.acked.clear()
                service.acked.add(message.optString("id"))
            }
            "dial" -> {
                val number = message.optString("number").trim()
                // Only one dial may be pending, and only while no call is active.
                if (number.isEmpty() || service.callState != "idle" || service.dialRequested != null) {
                    refuse("Cannot dial now")
                    return
                }
                // USSD codes are placed without the engine check and without recording
                // dialRequested. The asker then gets an error saying the result appears on the
                // Android phone.
                if (BridgeService.USSD.matches(number)) {
                    val calls = service.calls
                    val sim = service.optSim(message)
                    CallController.attempt("dial") { calls.placeCall(number, sim) }
                    refuse("Codes like $number run on the Android phone; its answer shows there.")
                    BridgeService.log("USSD code sent from " + service.peerName(slot))
                    return
                }
                if (!service.engine.connected) {
                    refuse("Call audio isn't running on the phone with the SIM, so the call can't be taken here. Open Zenvavan on that phone.")
                    return
                }
                // The pending dial is recorded before placeCall, so state is in place when the
                // call starts. It is undone if placing fails.
                service.dialRequested = number
                service.dialBy = slot
                val calls = service.calls
                val sim = service.optSim(message)
                if (!CallController.attempt("dial") { calls.placeCall(number, sim) }) {
                    service.dialRequested = null
                    service.dialBy = null
                    refuse("Dialing was refused (CALL_PHONE permission?)")
                } else {
                    // Give up on the request if no call came of it.
                    service.ticker.schedule({
                        // The timeout clears only the same request from the same slot. A later
                        // dial that replaced it is left alone.
                        if (service.dialRequested == number && service.dialBy == slot) {
                            service.dialRequested = null
                            service.dialBy = null
                        }
                    }, 30L, TimeUnit.SECONDS)
                }
                BridgeService.log("Dial ${BridgeService.masked(number)} requested by ${service.peerName(slot)}")
            }
            "dtmf" -> {
                // Only DTMF characters are kept, and at most 32. For example, "1-2 3#x" becomes
                // "123#".
                val digits = message.optString("digits").filter { it in "0123456789*#ABCDabcd" }.take(32)
                // Ignored with no call, or when a bridged call is owned by another slot.
                if (digits.isEmpty() || service.callState == "idle" || service.bridged && service.owner != slot) return
                // While the companion calls service is bound, tones go through it on the keypad
                // executor. Otherwise the engine gets them only while audio is on.
                if (CompanionCalls.bound) {
                    service.keypad.execute { service.sendCompanionDtmf(digits) }
                    return
                }
                if (service.audioOn) service.engine.send("dtmf", "digits" to digits)
            }
            "hold" -> {
                if (service.bridged && service.owner != slot) return
                val id = message.optString("id")
                // The named second call is the target, otherwise the primary call. If there is
                // neither, the frame is ignored.
                val target = service.second?.takeIf { it.id == id }?.call ?: service.primaryCall ?: return
                val calls = service.calls
                // A missing "on" counts as a request to hold.
                val hold = message.optBoolean("on", true)
                calls.main.post { if (hold) target.hold() else target.unhold() }
            }
            "ping" -> service.client.send(slot, JSONObject().put("t", "pong"))
            "contact_set" -> service.sync.execute(BridgeServiceTask(service, slot, message, 3))
            "state" -> {
                // State from a slot with no peer is ignored. Non-iOS peers only update their
                // background flag and the wake lock.
                val peer = service.peers[slot] ?: return
                peer.background = message.optBoolean("bg")
                if (!peer.ios) {
                    service.updateWakeLock()
                    return
                }
                val background = message.optBoolean("bg")
                // A missing "net" counts as online.
                service.iphoneOnline = message.optBoolean("net", true)
                if (background != service.iphoneInBackground) {
                    BridgeService.log(if (background) "iPhone app went to the background" else "iPhone app is back")
                }
                // awaySince is set only on the change to background, so repeated background frames
                // keep the first time. It is reset to 0 on return.
                if (background && !service.iphoneInBackground) service.awaySince = System.currentTimeMillis()
                if (!background) service.awaySince = 0L
                service.iphoneInBackground = background
                service.updateWakeLock()
                if (background) service.warmConnection()
            }
            "find_phone" -> {
                // A request with "on" false or missing stops the finder on findPhone.main.
                if (!message.optBoolean("on")) {
                    val findPhone = service.findPhone
                    findPhone.main.post { findPhone.stop() }
                    return
                }
                // The finder does not start during a call, and the asker gets an error.
                if (service.callState != "idle") {
                    service.client.send(
                        slot,
                        JSONObject().put("t", "error").put("code", "find").put("msg", "The Android phone is in a call.")
                    )
                    return
                }
                val findPhone = service.findPhone
                findPhone.main.post { findPhone.start() }
            }
            "contacts_sync" -> {
                if (!service.granted("android.permission.READ_CONTACTS")) return
                // The contacts sync runs on service.sync, like the other provider reads.
                service.sync.execute { service.syncContacts(slot) }
            }
            "push_token" -> {
                // Each token is saved only when it is non-empty, so a frame without one keeps the
                // stored value. The sandbox flag is always written and becomes false when missing.
                val voip = message.optString("voip").takeIf { it.length > 0 }
                if (voip != null) service.prefs.prefs.edit().putString("voip_token", voip).apply()
                val alert = message.optString("alert").takeIf { it.length > 0 }
                if (alert != null) service.prefs.prefs.edit().putString("alert_token", alert).apply()
                service.prefs.prefs.edit().putBoolean("push_sandbox", message.optBoolean("sandbox")).apply()
                BridgeService.log("iPhone push tokens received")
            }
            "calllog_sync" -> {
                if (!service.granted("android.permission.READ_CALL_LOG")) return
                // Kind 4 reaches the else branch in run, which is syncCallLog.
                service.sync.execute(BridgeServiceTask(service, slot, message, 4))
            }
        }
    }

    /** Tells the asking device why its request was not carried out. */
    private fun refuse(text: String) {
        // Every refusal carries code "dial", since only the dial handler calls this.
        service.client.send(slot, JSONObject().put("t", "error").put("code", "dial").put("msg", text))
    }

    private fun syncTexts() {
        // Rows go back as "sms_batch" frames holding up to 200 messages under "messages".
        val batches = service.Batches(slot, "sms_batch", "messages", 200)
        val sms = service.sms
        // A full sync has no date limit. Otherwise the default is 30 days back: 30 * 86400000 ms =
        // 2,592,000,000 ms, computed as a Long.
        val since: Long? =
            if (message.optBoolean("full")) null
            else message.optLong("since", System.currentTimeMillis() - 30 * 86400000L)
        val archived = sms.archivedNow()
        // The selection leaves out drafts (SMS type 3), rows without an address and archived
        // threads. It also leaves out rows up to each thread's trashed id, for example " AND NOT
        // (thread_id = 7 AND _id <= 120)". Only the date goes in as a bound argument.
        val notArchived =
            if (archived.isNotEmpty()) " AND thread_id NOT IN (" + archived.joinToString(",") + ")" else ""
        // Leave out what was trashed in each thread.
        val selection = "type != 3 AND address IS NOT NULL" + notArchived +
            sms.trashedUpTo.entries.joinToString("") { (thread, upTo) ->
                " AND NOT (thread_id = $thread AND _id <= $upTo)"
            } + (if (since != null) " AND date > ?" else "")
        var sent = 0
        runCatching {
            val cursor = sms.context.contentResolver.query(
                Telephony.Sms.CONTENT_URI, SmsRepository.COLUMNS, selection,
                if (since != null) arrayOf(since.toString()) else null, "date ASC"
            )
            // With no cursor, the total stays 0 and only the flush below runs.
            if (cursor == null) {
                batches.total = 0
                sent = 0
            } else {
                cursor.use {
                    // The total is the cursor count before hidden rows and rows that toJson
                    // rejects are dropped, so it can exceed sent.
                    batches.total = it.count
                    sent = 0
                    while (it.moveToNext()) {
                        if (!sms.isHidden(it.getLong(0))) {
                            val row = sms.toJson(it)
                            if (row != null) {
                                batches.add(row)
                                sent++
                            }
                        }
                    }
                }
            }
        }.onFailure { Log.w("Zenvavan", "sms query failed: $it") }
        // The flush runs even after a failed query, so the asker still gets a closing batch.
        batches.flush(false)
        // On request, every shown id is also sent as "sms_ids" in batches of up to 5000. If
        // rowsOrNull gives null, an empty list is sent.
        if (message.optBoolean("ids")) {
            val smsIds = service.sms
            val rows = smsIds.rowsOrNull()
            service.sendBatches(
                slot, "sms_ids", "ids", if (rows != null) smsIds.shown(rows).toList() else emptyList(), 5000
            )
        }
        BridgeService.log("Sent $sent texts to ${service.peerName(slot)}")
    }

    private fun sendTexts() {
        val ids = message.optJSONArray("ids") ?: JSONArray()
        val sms = service.sms
        val wanted = (0 until ids.length()).map { ids.optLong(it) }
        val archived = sms.archivedNow()
        // Hidden ids are removed before querying, and the IN list is split into chunks of 500 ids.
        val shown = wanted.filter { !sms.isHidden(it) }
        val rows = ArrayList<JSONObject>()
        for (chunk in shown.chunked(500)) {
            rows.addAll(sms.query("_id IN (" + chunk.joinToString(",") + ")", null))
        }
        val messages = ArrayList<JSONObject>()
        for (row in rows) {
            // Archive and trash checks need each row's thread, so they run after the query. A row
            // whose thread does not parse skips only the trash check.
            val thread = row.optString("thread").toLongOrNull()
            if (thread in archived) continue
            val id = row.getString("id").toLong()
            if (thread != null) {
                val upTo = sms.trashedUpTo[thread]
                if (upTo != null && id <= upTo) continue
            }
            messages.add(row)
        }
        service.sendBatches(slot, "sms_batch", "messages", messages, 200)
        // The notify connection is closed after its one fetch, which pairs with the one-shot grant
        // in handleMessage.
        if (slot == "notify") service.client.disconnect(slot)
    }

    private fun saveContact() {
        val numbersJson = message.optJSONArray("numbers") ?: JSONArray()
        val id = message.optString("id").toLongOrNull()
        val name = message.optString("name")
        // Entries of "numbers" that are not objects are skipped. Each kept entry becomes a pair of
        // number and label.
        val numbers = (0 until numbersJson.length())
            .mapNotNull { numbersJson.optJSONObject(it) }
            .map { Pair(it.optString("number"), it.optString("label")) }
        val contact = ContactsRepository.Contact(id, name, numbers)
        // Saving needs both read and write contacts permission. Without them the asker gets an
        // error.
        if (service.granted("android.permission.WRITE_CONTACTS") && service.granted("android.permission.READ_CONTACTS")) {
            runCatching { ContactsRepository(service).save(contact) }
                .onSuccess { saved ->
                    val names = service.names
                    // The names cache is cleared under its lock, so later lookups read the saved
                    // contact.
                    synchronized(names) { names.cache.clear() }
                    service.client.send(slot, JSONObject().put("t", "contact_saved").put("id", saved.toString()))
                    BridgeService.log(
                        "Contact ${if (contact.id == null) "added" else "changed"} by ${service.peerName(slot)}"
                    )
                }
                .onFailure { e ->
                    Log.w("Zenvavan", "contact_set failed: $e")
                    // A Refused error passes its own message to the asker. Any other failure gets
                    // a general message.
                    val text =
                        if (e is ContactsRepository.Refused) e.message!!
                        else "The Android phone couldn't save the contact"
                    service.client.send(slot, JSONObject().put("t", "error").put("code", "contact").put("msg", text))
                }
        } else {
            service.client.send(
                slot, JSONObject().put("t", "error").put("code", "contact")
                    .put("msg", "Allow Zenvavan to change contacts on the Android phone")
            )
        }
    }

    private fun syncCallLog() {
        // A full sync uses 0, so the query "date > 0" covers the whole call log.
        val since =
            if (message.optBoolean("full")) 0L
            else message.optLong("since", System.currentTimeMillis() - 30 * 86400000L)
        val names = service.names
        val sims = service.sims
        var calls: List<JSONObject> = emptyList()
        runCatching {
            // The account-to-slot map is built only on dual-SIM phones. Otherwise callJson gets an
            // empty map.
            val slots = if (sims.dual) sims.slotsByAccountId() else emptyMap()
            val cursor = service.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                arrayOf("number", "name", "date", "duration", "type", "subscription_id"),
                "date > ?", arrayOf(since.toString()), "date DESC"
            )
            // Each cursor row is mapped by callJson while the cursor is open. A null cursor gives
            // an empty list.
            cursor?.use { rows ->
                generateSequence { if (rows.moveToNext()) rows else null }
                    .map { names.callJson(it, slots) }
                    .toList()
            } ?: emptyList()
        }.onSuccess { calls = it }
            .onFailure { Log.w("Zenvavan", "call log query failed: $it") }
        // The batches are sent even after a failed query, with an empty list in that case.
        service.sendBatches(slot, "calllog_batch", "calls", calls, 200)
    }
}
