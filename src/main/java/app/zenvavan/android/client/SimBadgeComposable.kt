/*
 * Rebuilds SimBadge on recomposition with the captured nullable slot and the two colours; both
 * classId branches make the same call with flag mask 1.
 */
package app.zenvavan.android.client

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

/** Restart lambda that re-invokes SimBadge with the captured slot and colours. */
class SimBadgeComposable(
    private val slot: Int?,
    private val bg: Long,
    private val fg: Long,
    changed: Int,
    private val classId: Int,
) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(
        composer: ComposerImpl,
        force: Int,
    ): Unit = when (classId) {
        // slot is passed on as it is, null included.
        0 -> ClientStyleKt.SimBadge_g5HRv50(slot, bg, fg, composer, AnchoredGroupPath.updateChangedFlags(1))
        else -> ClientStyleKt.SimBadge_g5HRv50(slot, bg, fg, composer, AnchoredGroupPath.updateChangedFlags(1))
    }
}
