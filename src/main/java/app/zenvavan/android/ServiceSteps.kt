/*
 * Runs one upkeep or engine job for BridgeService, chosen by the integer kind given at
 * construction, so one Runnable type can be queued on whichever executor the caller picks. Kind 0
 * is the periodic tick, which calls back into the service and queues further ServiceSteps on the
 * bridge and adb threads. Kind 6 reconciles the live telecom calls with the service's call fields.
 * Kinds 7 and 8 make account and push requests, and most other kinds call a single service method.
 * Any kind not listed forces an engine start.
 */
package app.zenvavan.android

import android.telecom.Call
import app.zenvavan.android.data.ApiException
import org.json.JSONException

/**
 * A new instance is created for each queued job, and its kind never changes.
 */
class ServiceSteps(private val target: BridgeService, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> tick()
            1 -> target.autoStartEngine(true)
            2 -> @Suppress("UNUSED_EXPRESSION") target.stopAudio()
            3 -> target.updateWakeLock()
            4 -> target.autoStartEngine(false)
            5 -> target.client.send(target.sims.json())
            6 -> syncCalls()
            // The user record is fetched with a GET on "me" and saved. A JSONException becomes
            // ApiException("server"), and runCatching drops either failure.
            7 -> runCatching {
                val account = target.account
                val prefs = Prefs(target, account)
                try {
                    val user = prefs.call("GET", "me").getJSONObject("user")
                    account.saveUser(user)
                } catch (e: JSONException) {
                    throw ApiException("server")
                }
            }

            8 -> runCatching {
                val account = target.account
                val prefs = Prefs(target, account)
                val pushUrl = account.prefs.getString("push_url", null)
                // The ping path is the push URL with its last segment replaced by ping, so
                // a/b/wake becomes a/b/ping; the result is ignored.
                prefs.call(
                    "GET",
                    (pushUrl ?: "https://relay.example/api/v1/wake").substringBeforeLast('/') + "/ping"
                )
            }

            10 -> target.updateWakeLock()
            11 -> target.autoStartEngine(true)
            12 -> target.autoStartEngine(true)
            13 -> target.lookForClients(true)
            9 -> {
                // Sleeps one second on the adb thread before the forced start. With the two-second
                // delay in replaceOutdatedEngine, the restart comes about three seconds after
                // shutdown was sent.
                Thread.sleep(1_000)
                @Suppress("UNUSED_EXPRESSION") target.autoStartEngine(true)
            }

            else -> @Suppress("UNUSED_EXPRESSION") target.autoStartEngine(true)
        }
    }

    /** Periodic upkeep: device status, subscriptions, debugging checks, reports and client discovery. */
    private fun tick() {
        // All the steps share one try, so a step that throws skips the rest of this round and is
        // logged as "ticker". The device status step has its own runCatching and cannot stop the
        // round.
        try {
            runCatching {
                val device = target.device
                val current = device.current()
                val text = current.toString()
                // The status is compared by its JSON text, so onChange runs only when some field
                // changed.
                if (text != device.last) {
                    device.last = text
                    device.onChange(current)
                }
            }
            target.refreshNetworkNames(false)
            // The wake lock update is queued behind this tick on the bridge thread, not run now.
            target.bridge.execute(ServiceSteps(target, 3))
            target.checkSubscription()
            // The call listeners are resubscribed whenever none are registered.
            if (target.calls.listeners.isEmpty()) {
                target.calls.resubscribe()
            }
            if (target.granted("android.permission.READ_SMS")) {
                target.sms.start()
            }
            target.adb.execute(ServiceSteps(target, 4))
            if (target.engine.connected && target.wireless.paired && target.wireless.keepUsbDebuggingOn()) {
                BridgeService.log("USB debugging was switched off; on again, or call audio ends with the next Wi-Fi change")
            }
            if (target.engine.connected && !target.wireless.usbDebuggingOn) {
                // 604800000 ms is seven days.
                target.reports.report("usb_debugging_off", target.switches(), "off", 604800000L)
            }
            target.checkUsbNotice()
            target.reports.flush()
            // A connected iPhone in the foreground keeps the connection warm by itself.
            if (target.iphoneInBackground || target.peers.values.none { it.ios }) {
                // The connection is warmed when the ios peer is in the background or no ios peer
                // is connected.
                target.warmConnection()
            }
            target.lookForClients(false)
        } catch (e: Throwable) {
            BridgeService.taskFailed("ticker", e)
        }
    }

    /** Follows the live calls: promotes the second call when the first ends, tracks hold and mirrors a second call. */
    private fun syncCalls() {
        // Fails early while the call controller is not set up yet.
        @Suppress("UNUSED_EXPRESSION") target.calls
        // This is a copy of the live list without disconnected calls. When it is empty, the
        // primary call is cleared and the method returns before dropUnbridgedAudio.
        val live = CompanionCalls.live.toList().filter { it.details.state != Call.STATE_DISCONNECTED }
        if (live.isEmpty()) {
            target.primaryCall = null
            return
        }
        // A call already shown to the clients with no telecom call behind it yet adopts the first
        // live one.
        if (target.primaryCall == null && target.callState != "idle") {
            target.primaryCall = live.first()
        }
        val second = target.second
        val primary = target.primaryCall
        // When the primary call has left the live list, a still-live second call takes its place;
        // otherwise the first live call does.
        if (primary != null && primary !in live) {
            if (second != null && second.call in live) {
                // Clients get the old call as ended first, then the promoted one.
                target.sendCall { it.put("state", "ended") }
                target.second = null
                target.primaryCall = second.call
                target.callId = second.id
                target.number = second.number
                target.name = second.name
                target.callSim = second.sim
                target.direction = second.direction
                target.callState = if (second.state == "ringing") "ringing" else "active"
                target.answerRequested = second.answered
                // An answered second call keeps the slot that answered it, or else the old owner,
                // only while that slot is connected. An unanswered one is not bridged and has no
                // owner.
                if (second.answered) {
                    val by = second.by ?: target.owner
                    target.owner = if (by != null && target.client.isConnected(by)) by else null
                }
                target.bridged = second.answered && target.owner != null
                if (!target.bridged) {
                    target.owner = null
                }
                target.held = second.held
                BridgeService.log("First call ended; the second one goes on")
                target.sendCall { }
            } else {
                target.primaryCall = live.first()
            }
        }
        val onHold = target.primaryCall?.details?.state == Call.STATE_HOLDING
        // Hold changes are reported only while the call is active.
        if (onHold != target.held && target.callState == "active") {
            target.held = onHold
            BridgeService.log(if (onHold) "Call on hold" else "Call resumed")
            target.sendCall { }
        }
        val other = live.firstOrNull { it !== target.primaryCall }
        val current = target.second
        // A stored second call that is no longer the other live call is ended and reported as
        // such.
        if (current != null && current.call !== other) {
            target.endSecond(current)
        }
        if (other != null && target.primaryCall != null) {
            var entry = target.second
            if (entry == null) {
                val number = other.details.handle?.schemeSpecificPart?.takeUnless { it.isBlank() }
                val incoming = other.details.state == Call.STATE_RINGING
                if (incoming) {
                    val filters = target.filters
                    // A ringing call with a blocked number, or with no number while the "hidden"
                    // filter is on, is rejected on the controller's main handler and never becomes
                    // the second call.
                    val blocked = if (number != null) {
                        filters.isBlocked(number)
                    } else {
                        filters.prefs.getBoolean("hidden", false)
                    }
                    if (blocked) {
                        target.calls.main.post { other.reject(false, null) }
                        BridgeService.log("Blocked call " + BridgeService.masked(number) + " declined")
                        target.dropUnbridgedAudio()
                        return
                    }
                }
                val accountId = other.details.accountHandle?.id
                // The SIM slot is given only on dual-SIM phones.
                val sim = accountId?.let { target.sims.slotsByAccountId()[it] }?.takeIf { target.sims.dual }
                // The id is the current time in ms as a string.
                entry = BridgeService.SecondCall(
                    other,
                    System.currentTimeMillis().toString(),
                    number,
                    target.calls.contactName(number),
                    sim,
                    if (incoming) "in" else "out"
                )
                target.second = entry
                BridgeService.log("Second call " + (if (incoming) "from" else "to") + " " + BridgeService.masked(number))
            }
            // Example: a call in STATE_HOLDING maps to "active" with held true, and any state
            // other than ringing, holding or active maps to "dialing".
            val state = when (other.details.state) {
                Call.STATE_RINGING -> "ringing"
                Call.STATE_HOLDING, Call.STATE_ACTIVE -> "active"
                else -> "dialing"
            }
            val secondHeld = other.details.state == Call.STATE_HOLDING
            // Frames go only on a state or hold change, so an active call put on hold stays
            // "active" but sends held true.
            if (state != entry.state || secondHeld != entry.held) {
                entry.state = state
                entry.held = secondHeld
                target.sendSecond(entry, false)
            }
        }
        // Runs after every reconciliation that gets this far, so audio stops as soon as the
        // promoted or remaining call is not bridged.
        target.dropUnbridgedAudio()
    }
}
