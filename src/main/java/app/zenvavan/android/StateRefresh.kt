/*
 * Runnable bodies that refresh MainActivity's state, chosen by classId. Body 0 fetches the user
 * from the me endpoint, saves it, and then posts body 2 to the UI thread. Body 1 also recomputes
 * whether an update is required before it refreshes.
 */
package app.zenvavan.android

import app.zenvavan.android.data.AccountStore
import app.zenvavan.android.data.ApiException
import org.json.JSONException

class StateRefresh(
    @JvmField val activity: MainActivity,
    @JvmField val classId: Int,
) : Runnable {

    override fun run() {
        when (classId) {
            0 -> {
                // Failures are ignored; the state is refreshed either way.
                runCatching {
                    val accountStore = AccountStore(activity)
                    val prefs = Prefs(activity, accountStore)
                    try {
                        accountStore.saveUser(prefs.call("GET", "me").getJSONObject("user"))
                    } catch (e: JSONException) {
                        // A response without a user object becomes an ApiException, which the
                        // surrounding runCatching also swallows.
                        throw ApiException("server")
                    }
                }
                // Posting body 2 puts the refresh on the UI thread, whichever thread ran body 0.
                activity.runOnUiThread(StateRefresh(activity, 2))
            }
            1 -> {
                activity.updateRequired = AppUpdates.required(activity)
                activity.state.refresh()
            }
            else -> activity.state.refresh()
        }
    }
}
