/*
 * Stores PlanCard's arguments so the composer can call PlanCard again with them when its scope is
 * invalidated.
 */
package app.zenvavan.android.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import app.zenvavan.android.data.Plan

/** Recomposes [PlanCard] with the same arguments. */
class PlanCardRecompose(
    @JvmField val plan: Plan,
    @JvmField val special: Boolean,
    @JvmField val busy: Boolean,
    @JvmField val enabled: Boolean,
    @JvmField val onSelect: () -> Unit,
    changed: Int,
) : (ComposerImpl, Int) -> Unit {

    override fun invoke(composer: ComposerImpl, changed: Int) {
        // Flags for the new call are derived with updateChangedFlags from the constant 1, and
        // PlanCard reruns with the stored plan, booleans and onSelect.
        val changedFlags = AnchoredGroupPath.updateChangedFlags(1)
        PlanCard(plan, special, busy, enabled, onSelect, composer, changedFlags)
    }
}
