/*
 * Renders the text inside a subscription button's row, choosing one of two string resources from
 * subscribed.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.material3.TextKt
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.unit.DpKt
import app.zenvavan.android.R

/** Label of the subscription button: add days when subscribed, buy otherwise. */
internal class SubscriptionButtonLabel(
    @JvmField val subscribed: Boolean,
) : (RowScopeInstance, ComposerImpl, Int) -> Unit {

    override fun invoke(scope: RowScopeInstance, composer: ComposerImpl, changed: Int) {
        // When the composer reports no change, the text is skipped and the earlier label stays.
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
            // The string is resolved on each run, so a configuration change picks up the new
            // translation; the null style leaves Text's default style in place.
            TextKt.Text__4IGK_g(
                DpKt.stringResource(
                    if (subscribed) R.string.subscription_add_days else R.string.subscription_buy,
                    composer
                ),
                null, 0L, 0L, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070
            )
        } else {
            composer.skipToGroupEnd()
        }
    }
}
