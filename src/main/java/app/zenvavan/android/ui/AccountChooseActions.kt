package app.zenvavan.android.ui

import android.content.Context
import app.zenvavan.android.Prefs
import app.zenvavan.android.data.AccountStore
import app.zenvavan.android.data.ApiException
import app.zenvavan.android.data.Plan
import org.json.JSONException

/**
 * Start the free trial on the chosen plan: the server creates it and returns
 * the subscription, which is saved directly. The /me refresh afterwards is
 * best-effort; its failure is ignored.
 */
private suspend fun startTrial(context: Context, plan: Plan) {
    val prefs = Prefs(context)
    val store = prefs.account
    store.saveSubscription(
        prefs.call("POST", "plans/${plan.id}/trial").optJSONObject("subscription"),
    )
    // Runs only after the trial POST succeeded; a failed POST throws before this flag is cleared.
    store.prefs.edit().putBoolean("trial_available", false).apply()
    // Any failure here, including the ApiException raised below, is swallowed, so the trial still
    // counts as started.
    runCatching {
        try {
            store.saveUser(prefs.call("GET", "me").getJSONObject("user"))
        } catch (e: JSONException) {
            throw ApiException("server")
        }
    }
}

/** The payment URL for a paid checkout of the plan. */
private suspend fun checkout(context: Context, plan: Plan): String =
    Prefs(context).call("POST", "plans/${plan.id}/checkout")
        .getString("pay_url")
