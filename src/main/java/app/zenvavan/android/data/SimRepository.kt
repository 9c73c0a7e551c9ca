package app.zenvavan.android.data

import android.os.Build
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Log

import app.zenvavan.android.BridgeService

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

/**
 * The SIM inventory: active subscriptions sorted by slot, and their mapping to
 * call-capable phone accounts.
 */
class SimRepository(service: BridgeService, private val onChange: () -> Unit) {
    data class Sim(
        val slot: Int,             // physical slot index — the wire's sim.slot
        val subId: Int,            // Android subscription id
        val name: String,
        val carrier: String,
        val number: String,        // empty when the carrier doesn't provide it
    )

    private val subscriptions = service.getSystemService(SubscriptionManager::class.java)!!
    private val telecom = service.getSystemService(TelecomManager::class.java)!!
    private val telephony = service.getSystemService(TelephonyManager::class.java)!!
    /**
     * One thread runs refreshes in arrival order, so an older SIM list can never overwrite a newer
     * one.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * The list is swapped whole, never changed in place. Volatile lets other threads see each new
     * list.
     */
    @Volatile
    var sims: List<Sim> = emptyList()
        private set

    /**
     * Counts active subscriptions, not physical slots.
     */
    val dual: Boolean
        get() = sims.size > 1

    /** Re-reads the SIM list off the caller's thread and reports the change. */
    val listener = object : SubscriptionManager.OnSubscriptionsChangedListener() {
        override fun onSubscriptionsChanged() {
            executor.execute {
                refresh()
                // Runs only after sims has been replaced, so the listener reads the new list.
                onChange()
            }
        }
    }

    fun refresh() {
        // Any failure, such as a missing phone-state permission, leaves an empty list. Then dual
        // is false and every lookup returns null.
        sims = runCatching {
            (subscriptions.activeSubscriptionInfoList ?: emptyList())
                .sortedBy { it.simSlotIndex }
                .map { info ->
                    val number = runCatching {
                        // getPhoneNumber is API 33; older versions use the fallback below.
                        if (Build.VERSION.SDK_INT >= 33) {
                            // A failure here blanks only this SIM's number, not the whole list.
                            subscriptions.getPhoneNumber(info.subscriptionId)
                        } else {
                            @Suppress("DEPRECATION")
                            info.number
                        }
                    }.getOrNull() ?: ""
                    Sim(
                        info.simSlotIndex,
                        info.subscriptionId,
                        info.displayName?.toString() ?: "",
                        info.carrierName?.toString() ?: "",
                        number,
                    )
                }
        }.getOrElse {
            Log.w("Zenvavan", "SIM list failed: $it")
            emptyList()
        }
    }

    /** The SIM list as a wire message. */
    fun json(): JSONObject =
        JSONObject().put("t", "sims").put(
            "sims",
            JSONArray(sims.map { sim ->
                JSONObject()
                    .put("slot", sim.slot)
                    .put("name", sim.name)
                    .put("carrier", sim.carrier)
                    .put("number", sim.number)
            }),
        )

    /** Android subscription id → wire slot. */
    fun slotOfSub(subId: Int): Int? = sims.find { it.subId == subId }?.slot
    /**
     * Null for a slot with no active SIM. With duplicate slots, the first match wins.
     */
    fun subOfSlot(slot: Int): Int? = sims.find { it.slot == slot }?.subId
    /** phone-account id → wire slot. */
    fun slotsByAccountId(): Map<String, Int> = runCatching {
        // Accounts whose subscription is not in sims are dropped. If two accounts share an id,
        // toMap keeps the last one.
        telecom.callCapablePhoneAccounts.mapNotNull { handle ->
            slotOfSub(telephony.getSubscriptionId(handle))?.let { handle.id to it }
        }.toMap()
    }.getOrDefault(emptyMap())
}
