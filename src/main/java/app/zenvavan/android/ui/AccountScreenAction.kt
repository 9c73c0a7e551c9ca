/*
 * Runs an account-screen step in the background when invoked with no arguments. One constructor
 * builds a plan-selection action and the other a sign-in action, and the constructor chosen sets
 * kind. invoke reads kind, casts subject and holder back to the types that variant stored, and
 * passes all captured values to the matching AccountScreenTask constructor. That task is launched
 * on the captured scope, so each call starts a new coroutine and the caller does not wait for it
 * to finish.
 */
package app.zenvavan.android.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import app.zenvavan.android.data.Plan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.JobKt

class AccountScreenAction : Function0<Unit> {
    // 0: sign-in verify, 1: plan selection.
    val kind: Int
    /**
     * Holds the Plan for kind 1 and the fifth MutableState for kind 0, and invoke casts it back
     * according to kind.
     */
    val subject: Any?
    val scope: CoroutineScope
    val context: Context
    val firstState: MutableState<*>
    val secondState: MutableState<*>
    val callback: Function0<*>
    /**
     * Holds the AppState for kind 1 and the sixth MutableState for kind 0, so the field type stays
     * Any?.
     */
    val holder: Any?
    val thirdState: MutableState<*>
    val fourthState: MutableState<*>

    constructor(
        plan: Plan, scope: CoroutineScope, context: Context, firstState: MutableState<*>,
        secondState: MutableState<*>, callback: Function0<*>, appState: AppState, thirdState: MutableState<*>,
        fourthState: MutableState<*>
    ) {
        this.kind = 1
        this.subject = plan
        this.scope = scope
        this.context = context
        this.firstState = firstState
        this.secondState = secondState
        this.callback = callback
        this.holder = appState
        this.thirdState = thirdState
        this.fourthState = fourthState
    }

    constructor(
        scope: CoroutineScope, callback: Function0<*>, firstState: MutableState<*>, secondState: MutableState<*>,
        context: Context, thirdState: MutableState<*>, fourthState: MutableState<*>, fifthState: MutableState<*>,
        sixthState: MutableState<*>
    ) {
        this.kind = 0
        this.scope = scope
        this.callback = callback
        this.firstState = firstState
        this.secondState = secondState
        this.context = context
        this.thirdState = thirdState
        this.fourthState = fourthState
        this.subject = fifthState
        this.holder = sixthState
    }

    override fun invoke() {
        // Every kind other than 0 takes the plan path, which casts subject to Plan.
        when (kind) {
            0 -> {
                val fifthState = subject as MutableState<*>
                val sixthState = holder as MutableState<*>
                val job = AccountScreenTask(
                    callback, firstState, secondState, context, thirdState, fourthState, fifthState, sixthState, null
                )
                // The mask 3 leaves the first two optional launch parameters at their defaults, so
                // the task runs in the scope's own context and starts at once.
                JobKt.`launch$default`(scope, null, job, 3)
            }
            else -> {
                val plan = subject as Plan
                val appState = holder as AppState
                val job = AccountScreenTask(
                    plan, context, firstState, secondState, callback, appState, thirdState, fourthState, null
                )
                JobKt.`launch$default`(scope, null, job, 3)
            }
        }
    }
}
