/*
 * Returns a lazy-list item lambda: kinds 0, 1 and 2 show the status, subscription and pairing
 * cards, and any other kind wraps the home group content in Group.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** List item for one home section of [state], chosen by [kind]. */
internal fun HomeSectionContent(
    state: AppState,
    kind: Int,
): @Composable LazyItemScope.() -> Unit = {
    when (kind) {
        0 -> StatusCard(state)
        // The subscription card gets null where HomeItemContent passes its onAccount callback.
        1 -> SubscriptionCard(state, null)
        2 -> PairingCard(state)

        else -> Group { HomeGroupContent(state) }
    }
}
