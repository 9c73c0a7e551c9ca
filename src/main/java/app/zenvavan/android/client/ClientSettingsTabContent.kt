/*
 * Captures a tab's index, padding, title and callbacks so that invoking it renders
 * PhoneKey.SettingsTab with exactly those values, in that order.
 */
package app.zenvavan.android.client

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable

internal class ClientSettingsTabContent(

    private val tab: Int,

    private val padding: PaddingValues,

    private val title: String,

    private val onSelect: (Int) -> Unit,

    private val onA: () -> Unit,

    private val onB: () -> Unit,

    private val onC: () -> Unit,

    private val onD: () -> Unit,

    private val changedFlags: Int,

) {
    @Composable operator fun invoke(changed: Int) { PhoneKey.SettingsTab(tab, padding, title, onSelect, onA, onB, onC, onD); return }
}
