/*
 * Starts the sign-in send from a click by launching a coroutine in the given scope. It hands that
 * coroutine every state and the context it needs.
 */
package app.zenvavan.android.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.JobKt

/** Launches the sign-in send task; both variants launch the same task. */
internal class SignInSendAction(
    @JvmField val scope: CoroutineScope,
    @JvmField val emailState: MutableState<Any?>,
    @JvmField val codeState: MutableState<Any?>,
    @JvmField val context: Context,
    @JvmField val loadingState: MutableState<Any?>,
    @JvmField val errorState: MutableState<Any?>,
    @JvmField val sentState: MutableState<Any?>,
    @JvmField val cooldownState: ParcelableSnapshotMutableIntState,
    @JvmField val variant: Int,
) : () -> Unit {

    /**
     * Returns as soon as the coroutine is launched; the task runs inside scope and is cancelled
     * together with it.
     */
    override fun invoke() {
        when (variant) {
            0 -> {
                // The task receives all seven states and the context. A new task is built on each
                // call, so repeated clicks start separate coroutines unless the caller blocks
                // them.
                val task = SignInScreenSendTask(
                    emailState, codeState, context, loadingState, errorState, sentState, cooldownState, null
                )
                JobKt.`launch$default`(scope, null, task, 3)
            }
            else -> {
                val task = SignInScreenSendTask(
                    emailState, codeState, context, loadingState, errorState, sentState, cooldownState, null
                )
                JobKt.`launch$default`(scope, null, task, 3)
            }
        }
    }
}
