/*
 * Returns a lazy-list item lambda: kind 0 shows the subscription card with onAccount, and any other
 * kind, negatives included, wraps the settings group content in Group.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** List item showing either the subscription card or a settings group for [state]. */
internal fun HomeItemContent(
    state: AppState,
    onAccount: () -> Unit,
    kind: Int,
): @Composable LazyItemScope.() -> Unit = {
    when (kind) {
        0 -> SubscriptionCard(state, onAccount)

        else -> Group { SettingsGroupContent(state, onAccount) }
    }
}
