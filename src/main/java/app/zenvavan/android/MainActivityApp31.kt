package app.zenvavan.android

import android.content.Context
import androidx.compose.foundation.text.input.internal.CursorAnimationState
import androidx.compose.runtime.MutableState
import app.zenvavan.android.client.ClientNavKtClientApp21
import app.zenvavan.android.client.ClientStore
import app.zenvavan.android.client.PhoneKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

// Merged coroutine bodies, selected by classId.
class MainActivityApp31(
    @JvmField val owner: Any?,
    @JvmField val captured: Any?,
    @JvmField val classId: Int,
) : suspend (CoroutineScope) -> Any? {

    constructor(captured: Any?, classId: Int) : this(null, captured, classId)

    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope): Any? {
        when (classId) {
            0 -> {
                val activity = owner as MainActivity
                // This is a one-shot flag. It is cleared after switching so later runs leave the
                // screen alone.
                if (activity.openAccount) {
                    (captured as MutableState<MainActivity.Screen>).value = MainActivity.Screen.ACCOUNT
                    activity.openAccount = false
                }
                return Unit
            }
            1 -> {
                val state = captured as CursorAnimationState
                // Empties the slot and hands the old job to the new coroutine.
                val previous: Job? = state.animationJob.getAndSet(null)
                val animationJob = state.animationJob
                val job = scope.launch(block = ClientNavKtClientApp21(previous, state, 11))
                // Install the new job unless another one was set in the meantime.
                while (true) {
                    // Returns true when this job was installed and false when another job holds
                    // the slot. It loops only if the swap fails and the slot reads empty again.
                    if (animationJob.compareAndSet(null, job)) {
                        return true
                    }
                    if (animationJob.get() != null) {
                        return false
                    }
                }
            }
            2 -> {
                val context = captured as Context
                // Any failure gives null instead of throwing.
                return runCatching { PhoneKey.removeAdded(context) }.getOrNull()
            }
            3 -> return (owner as (ClientStore) -> Any?)(captured as ClientStore)
            else -> {
                val prefs = Prefs(owner as Context)
                val tel = (captured as MutableState<String>).value
                // Returns false when the response has no `new_user` field.
                return prefs.call("POST", "auth/code", JSONObject().put("tel", tel)).optBoolean("new_user")
            }
        }
    }
}
