/*
 * Runs one of four suspend bodies chosen by classId; each body casts owner and captured to the
 * types it needs. Body 0 switches a screen state to ACCOUNT when openAccount is set. Body 2
 * removes added phone keys, body 3 applies a function to a store, and any other classId posts the
 * phone number to auth/code.
 */
package app.zenvavan.android

import android.content.Context
import androidx.compose.runtime.MutableState
import app.zenvavan.android.client.ClientStore
import app.zenvavan.android.client.PhoneKey
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// The app's small coroutine bodies, selected by classId.
class CoroutineSteps(
    @JvmField val owner: Any?,
    @JvmField val captured: Any?,
    @JvmField val classId: Int,
) : suspend (CoroutineScope) -> Any? {

    /**
     * owner is null here, and of the four bodies only body 2 never reads owner.
     */
    constructor(captured: Any?, classId: Int) : this(null, captured, classId)

    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope): Any? {
        when (classId) {
            0 -> {
                val activity = owner as MainActivity
                if (activity.openAccount) {
                    (captured as MutableState<MainActivity.Screen>).value = MainActivity.Screen.ACCOUNT
                    // Clearing the flag keeps later runs from switching the screen again until the
                    // flag is set once more.
                    activity.openAccount = false
                }
                return Unit
            }
            2 -> {
                val context = captured as Context
                // Any exception from removeAdded becomes a null result instead of failing the
                // coroutine.
                return runCatching { PhoneKey.removeAdded(context) }.getOrNull()
            }
            3 -> return (owner as (ClientStore) -> Any?)(captured as ClientStore)
            else -> {
                val prefs = Prefs(owner as Context)
                val tel = (captured as MutableState<String>).value
                // Returns the response's new_user field, which is false when that key is absent.
                return prefs.call("POST", "auth/code", JSONObject().put("tel", tel)).optBoolean("new_user")
            }
        }
    }
}
