/*
 * Runs one of seven jobs chosen by kind, each driven by the single string arg: pairing plus engine
 * start, cleanup after a channel disconnects, a send to the client, a wake test, a wake-test
 * timeout, DTMF playback and a contacts upload. All state it reads or changes lives on the shared
 * BridgeService. The disconnect path resets owner, bridging and audio on that service, then
 * refreshes the notification and wake lock, and releases locks only once no connection remains.
 */
package app.zenvavan.android

import android.provider.ContactsContract
import android.telecom.Call
import android.util.Log

import app.zenvavan.android.adb.PairingNotifier
import app.zenvavan.android.data.ContactsRepository

import org.json.JSONArray
import org.json.JSONObject

class PeerSteps(
    private val service: BridgeService,
    private val arg: String,
    private val kind: Int,
) : Runnable {

    /**
     * Same as the primary constructor with arg placed first; the values are forwarded unchanged.
     */
    constructor(arg: String, service: BridgeService, kind: Int) : this(service, arg, kind)

    override fun run() {
        when (kind) {
            0 -> pair()
            1 -> disconnected()
            // runCatching discards any exception from the send, so a failed send is not logged
            // here.
            2 -> runCatching { service.client.send(arg, service.device.current()) }
            3 -> service.wakeIPhone("test", arg, "test")
            4 -> wakeTestTimeout()
            5 -> playDigits()
            else -> sendContacts()
        }
    }

    private fun pair() {
        try {
            service.wireless.pair(arg)
            BridgeService.log("Paired with Wireless debugging")
            PairingNotifier.showStatus(service, R.string.adb_pairing_starting, false)
            val started = service.launchEngine()
            PairingNotifier.showStatus(
                service,
                if (started) R.string.adb_pairing_done else R.string.adb_pairing_start_failed,
                true,
            )
            if (!started) service.reportEngineIssue("engine_start_failed", "right after pairing")
        } catch (e: Exception) {
            BridgeService.log("Pairing failed: ${e.message}")
            // The third argument is true only when the message says the pairing dialog isn't open,
            // so code entry is shown again with that case flagged.
            PairingNotifier.showCodeEntry(service, true, e.message == "The pairing dialog isn't open on this phone")
            service.reportEngineIssue("pairing_failed", e.message ?: e.javaClass.simpleName)
        }
    }

    private fun disconnected() {
        // The notify and widget channels need no cleanup.
        if (arg == "notify" || arg == "widget") return
        if (arg == "push") {
            BridgeService.log("Push channel disconnected")
        } else {
            // Removing the peer first means the logged count already excludes it; who is null when
            // arg was not a known peer.
            val peer = service.peers.remove(arg)
            val who = peer?.name
            val reason = service.client.endReasons[arg] ?: "unknown"
            BridgeService.log("Client disconnected: $who ($reason); ${service.peers.size} connected")
            if (peer != null && peer.ios) service.awaySince = System.currentTimeMillis()
            // Losing the owner ends bridging; during an active or dialing call, the deadline is
            // set 60 000 ms ahead and the slot is kept with it.
            if (arg == service.owner) {
                // Leave a minute for the owner to reconnect during a call.
                if (service.callState == "active" || service.callState == "dialing") {
                    service.rebridgeUntil = System.currentTimeMillis() + 60_000
                    service.rebridgeSlot = arg
                }
                service.stopAudio()
                service.bridged = false
                service.owner = null
                service.sendCall(FileServerLambda0(24))
            }
            service.refreshNotification()
        }
        service.updateWakeLock()
        // Locks are released only when neither the client connection nor the push channel is still
        // up.
        if (!service.client.connected && !service.client.isConnected("push")) service.releaseLocks()
    }

    private fun wakeTestTimeout() {
        // A timeout counts only while the test id is still in wakeTests; otherwise nothing is
        // reported.
        if (service.wakeTests.remove(arg) != null) {
            service.wakeTestResult = service.getString(R.string.wake_test_no_answer)
            BridgeService.log("Test ${arg.takeLast(5)}: no answer from the iPhone within 30 s")
        }
    }

    /**
     * The active call is looked up again for each digit, and the loop returns as soon as none is
     * active. Each tone starts on the main handler, StopToneOrDecline is posted 200 ms later, and
     * this thread sleeps 300 ms, so "12" takes about 600 ms and the loop must run off the main
     * thread.
     */
    private fun playDigits() {
        for (digit in arg) {
            val main = service.calls.main
            val call = CompanionCalls.live.toList().firstOrNull { it.details.state == Call.STATE_ACTIVE } ?: return
            main.post { call.playDtmfTone(digit) }
            main.postDelayed(StopToneOrDecline(call, 2), 200)
            Thread.sleep(300)
        }
    }

    private fun sendContacts() {
        val names = service.names
        synchronized(names) {
            names.cache.clear()
        }
        ContactsRepository(service)
        // Contacts keyed by contact id, each with its distinct numbers.
        val contacts = LinkedHashMap<Long, JSONObject>()
        val result = runCatching {
            service.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf("contact_id", "display_name", "data1", "data2", "data3"),
                null,
                null,
                "display_name COLLATE NOCASE ASC",
            )?.use { cursor ->
                rows@ while (cursor.moveToNext()) {
                    // Rows without a number are skipped. The contact's entry is created on its
                    // first usable row, using the number as the name when display_name is null.
                    val number = cursor.getString(2)?.trim() ?: ""
                    if (number.isEmpty()) continue
                    val contact = contacts.getOrPut(cursor.getLong(0)) {
                        JSONObject()
                            .put("id", cursor.getLong(0).toString())
                            .put("name", cursor.getString(1) ?: number)
                            .put("numbers", JSONArray())
                    }
                    val label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                        service.resources,
                        cursor.getInt(3),
                        cursor.getString(4),
                    ).toString()
                    val numbers = contact.getJSONArray("numbers")
                    // A number already listed for the contact skips the row, so two rows with "555
                    // 0100" give one entry carrying the first row's label.
                    for (index in 0 until numbers.length()) {
                        if (numbers.getJSONObject(index).getString("number") == number) continue@rows
                    }
                    numbers.put(JSONObject().put("number", number).put("label", label))
                }
            }
        }
        // A failed query is only logged; contacts gathered before the failure are still sent.
        result.exceptionOrNull()?.let { Log.w("Zenvavan", "contacts query failed: $it") }
        // Contacts go out in query order, case-insensitive by display name, with 200 passed to
        // sendBatches.
        service.sendBatches(arg, "contacts_batch", "contacts", contacts.values.toList(), 200)
    }
}
