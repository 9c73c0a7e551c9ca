package app.zenvavan.android.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import app.zenvavan.android.Prefs
import app.zenvavan.android.data.AccountStore
import app.zenvavan.android.data.ApiException
import app.zenvavan.android.data.Plan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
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

/**
 * A plan was chosen: a trial starts on the server, any other plan opens its payment page. The
 * plan shows busy meanwhile; a failure is told in a toast.
 */
internal suspend fun choosePlan(context: Context, plan: Plan, busy: MutableState<Int?>, state: AppState) {
    busy.value = plan.id
    try {
        if (plan.trial) {
            withContext(Dispatchers.IO) { startTrial(context, plan) }
            state.account = state.readAccount()
        } else {
            val url = withContext(Dispatchers.IO) { checkout(context, plan) }
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    } catch (e: ApiException) {
        Toast.makeText(context, errorText(e.code), Toast.LENGTH_SHORT).show()
    }
    busy.value = null
}
