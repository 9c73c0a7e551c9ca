package app.zenvavan.android.client

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

import kotlin.jvm.functions.Function2

/** kind 0: recomposes the call screen for version [value]; otherwise the ring buttons with [value] as flags. */
class CallActivityRecompose(
    private val activity: ClientCallActivity,
    private val kind: Int,
    private val value: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        force: Int,
    ) {
        when (kind) {
            // Here value is the version to draw; the flags carry only the force bit.
            0 -> activity.CallScreen(value, composer, updateChangedFlags(1))
            else -> activity.RingButtons(updateChangedFlags(value or 1), composer)
        }
    }
}
