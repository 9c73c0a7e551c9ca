/*
 * Draws one plan as a PlanCard inside a list item. Its flags come from comparing the plan id with
 * bestPlanId and with the id held in busyPlanId. The click handler is an AccountScreenAction built
 * in plan mode from the captured scope, context, callback, app state and states, and it is stored
 * in the composer's remembered slot. Because busyPlanId is passed to that action as its first
 * state, a purchase started from one card can disable every card.
 */
package app.zenvavan.android.ui

import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import app.zenvavan.android.data.Plan
import kotlinx.coroutines.CoroutineScope

class PlanListItem(
    val plan: Plan,
    val bestPlanId: Int?,
    val scope: CoroutineScope,
    val context: Context,
    val callback: Function0<*>,
    val appState: AppState,
    val busyPlanId: MutableState<*>,
    val secondState: MutableState<*>,
    val thirdState: MutableState<*>,
    val fourthState: MutableState<*>
) : Function3<Any?, Any?, Any?, Unit> {

    override fun invoke(item: Any?, rawComposer: Any?, rawChanged: Any?) {
        val id = plan.id
        val composer = rawComposer as ComposerImpl
        val changed = rawChanged as Int
        // The body is skipped when the low bit is clear and the composer reports nothing to redo.
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
            // A null bestPlanId means no card is marked best.
            val isBest = bestPlanId != null && bestPlanId == id
            // For example, if busyPlanId holds 5 and this plan's id is 5, the card shows busy, and
            // every card, this one included, is disabled.
            val busy = busyPlanId.value as Int?
            val isBusy = busy != null && busy == id
            // Plans can only be picked while no purchase is pending.
            val enabled = (busyPlanId.value as Int?) == null
            // Only these five captures are compared. A change in any of them rebuilds the action,
            // while the MutableState arguments are not checked.
            val invalid = composer.changedInstance(scope) or composer.changedInstance(context) or
                composer.changed(callback) or composer.changedInstance(appState) or composer.changed(plan)
            var remembered = composer.rememberedValue()
            // Empty means nothing has been remembered yet in this slot, which happens on the first
            // composition.
            if (invalid || remembered === Composer.Companion.Empty) {
                val onSelect = AccountScreenAction(
                    plan, scope, context, busyPlanId, secondState, callback, appState, thirdState, fourthState
                )
                composer.updateRememberedValue(onSelect)
                remembered = onSelect
            }
            // The changed value 0 lets PlanCard compare its own arguments.
            GuideKt.PlanCard(plan, isBest, isBusy, enabled, remembered as Function0<*>, composer, 0)
        } else {
            composer.skipToGroupEnd()
        }
    }
}
