/*
 * Nests two instances. Kind 0 passes the theme a remembered kind 1 lambda, and that lambda reads
 * the activity's version only when the theme runs its content slot.
 */
package app.zenvavan.android.client

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda

import app.zenvavan.android.ui.ZenvavanTheme

import kotlin.jvm.functions.Function2

/** kind 0: the call screen inside the app theme; otherwise the call screen itself. */
class CallScreenContent(
    private val activity: ClientCallActivity,
    private val kind: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        when (kind) {
            // When the low two bits of changed equal 2, the inputs are unchanged and skipping is
            // allowed, so the group is skipped instead of redrawn.
            0 -> if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                // The fixed key lets the composer find the same remembered lambda on each
                // recomposition.
                ZenvavanTheme(rememberComposableLambda(-1724431021, CallScreenContent(activity, 1), composer), composer, 6)
            } else {
                composer.skipToGroupEnd()
            }
            else -> if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                // Passes the activity's current version, the counter CallControlAction increments.
                activity.CallScreen(activity.version, composer, 0)
            } else {
                composer.skipToGroupEnd()
            }
        }
    }
}
