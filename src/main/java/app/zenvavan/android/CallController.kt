package app.zenvavan.android

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.Call
import android.telecom.TelecomManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor

/**
 * Follows this phone's calls and places new ones. [onState] gets each call-state change as
 * (mode, number, SIM slot): mode 0 idle, 1 ringing, 2 off hook.
 */
class CallController(
    private val service: BridgeService,
    private val onState: (Int, String?, Int?) -> Any?,
    private val onCallsChanged: () -> Unit,
) {
    val main = Handler(Looper.getMainLooper())
    val telecom: TelecomManager = service.getSystemService(TelecomManager::class.java)!!
    private val telephony = service.getSystemService(TelephonyManager::class.java)

    /** One listener per SIM, or one for the phone when no SIM list can be read. */
    val listeners: MutableList<PhoneStateListener> = CopyOnWriteArrayList()

    init {
        CompanionCalls.onChange = onCallsChanged
    }

    /** Listens again on each SIM, e.g. after the SIM cards changed. */
    @Suppress("DEPRECATION")
    fun resubscribe() {
        val phone = telephony ?: return
        for (listener in listeners) phone.listen(listener, PhoneStateListener.LISTEN_NONE)
        listeners.clear()
        if (!service.granted("android.permission.READ_PHONE_STATE")) return
        val lines = service.sims.sims.map { phone.createForSubscriptionId(it.subId) to it.slot }
            .ifEmpty { listOf(phone to null) }
        for ((line, slot) in lines) {
            val listener = object : PhoneStateListener(Executor(main::post)) {
                @Deprecated("Deprecated in Java")
                override fun onCallStateChanged(state: Int, phoneNumber: String?) {
                    onState(state, phoneNumber?.takeIf { it.isNotEmpty() }, slot)
                }
            }
            runCatching { line.listen(listener, PhoneStateListener.LISTEN_CALL_STATE) }
                .onSuccess { listeners.add(listener) }
                .onFailure { Log.w("Zenvavan", "call state listener: $it") }
        }
    }

    fun contactName(number: String?): String? = service.names.lookup(number)

    /** Dials [number] on the SIM in [sim], or on the default SIM when null. */
    @SuppressLint("MissingPermission")
    fun placeCall(number: String, sim: Int?) {
        val extras = Bundle()
        sim?.let { service.sims.subOfSlot(it) }?.let { sub ->
            telecom.callCapablePhoneAccounts
                .firstOrNull { telephony?.getSubscriptionId(it) == sub }
                ?.let { extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, it) }
        }
        telecom.placeCall(Uri.fromParts("tel", number, null), extras)
    }

    /** Whether the companion call service may see the calls (Android's per-call control). */
    fun companionAllowed(): Boolean = service.granted("android.permission.MANAGE_ONGOING_CALLS")

    companion object {
        /** Runs [block]; false when the system refused it. */
        fun attempt(name: String, block: () -> Unit): Boolean = try {
            block()
            true
        } catch (e: Exception) {
            Log.w("Zenvavan", "$name failed: $e")
            BridgeService.log("${name.replaceFirstChar { it.uppercase() }} failed: ${e.javaClass.simpleName}")
            false
        }
    }
}

/** Runs on the main thread for [call]: kind 2 ends a DTMF tone, otherwise the ringing call is declined. */
class StopToneOrDecline(private val call: Call, private val kind: Int = 0) : Runnable {
    override fun run() {
        if (kind == 2) call.stopDtmfTone() else call.reject(false, null)
    }
}
