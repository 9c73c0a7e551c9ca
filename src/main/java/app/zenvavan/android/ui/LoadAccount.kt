/*
 * Refreshes the account from the server in order: user, then plans, then referral stats,
 * publishing plans and stats through the given states. Malformed user or plan JSON becomes
 * ApiException("server").
 */
package app.zenvavan.android.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import app.zenvavan.android.Prefs
import app.zenvavan.android.client.Contact
import app.zenvavan.android.client.PhoneKey
import app.zenvavan.android.data.AccountStore
import app.zenvavan.android.data.ApiException
import app.zenvavan.android.data.plans
import app.zenvavan.android.data.Plan
import org.json.JSONException

/** Refresh the user, then load the payment plans and the referral stats. */
internal suspend fun loadAccount(
    context: Context,
    plans: MutableState<List<Plan>>,
    referrals: MutableState<Triple<Int, Int, Int>>,
) {
    val prefs = Prefs(context)
    try {
        prefs.account.saveUser(
            prefs.call("GET", "me").getJSONObject("user"),
        )
    } catch (e: JSONException) {
        // Callers then need to catch only ApiException.
        throw ApiException("server")
    }
    // If this fails, the user is already saved and plans keep their old value.
    plans.value = try {
        prefs.plans()
    } catch (e: JSONException) {
        throw ApiException("server")
    }
    val stats = prefs.call("GET", "referrals")
    // optInt gives 0 for a missing field, so absent stats show as zeros; the order is invited,
    // rewarded, reward days.
    referrals.value = Triple(
        stats.optInt("invited"),
        stats.optInt("rewarded"),
        stats.optInt("reward_days"),
    )
}

/** Adds the missing phone keys; null when that fails. */
private suspend fun addMissingKeys(context: Context, phones: List<Contact>): Int? =
    runCatching { PhoneKey.addMissing(context, phones) }.getOrNull()
