/*
 * Draws one settings group chosen by kind: a hide-texts toggle, a pair of alert toggles, or the
 * SIM list with a default-SIM picker. Current values are read from flow.block on each composition.
 * Each control gets a ClientSettingsChangeHandler whose kind matches the key it edits, and that
 * handler is remembered per flow so it is not rebuilt on every recomposition.
 */
package app.zenvavan.android.client

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.zenvavan.android.R


internal class ClientSettingsContent(

    private val flow: ClientPrefs,

    private val kind: Int,

) {
    @Composable operator fun invoke(): Unit = when (kind) {
            0 -> {
                val title = stringResource(R.string.ios_hide_texts)
                // This defaults to false when nothing has been saved, while both alert toggles
                // below default to true.
                val checkedRaw = flow.block.getBoolean("hide_texts", false)
                val onChange = remember(flow) { ClientSettingsChangeHandler(flow, kind = 0) }
                ToggleRow(title = title, checked = checkedRaw, onChange = onChange)
            }
            1 -> {
                val prefs = flow.block
                val labelA = stringResource(R.string.ios_alert_lost)
                val checkedA = prefs.getBoolean("alert_lost", true)
                val onA = remember(flow) { ClientSettingsChangeHandler(flow, kind = 2) }
                ToggleRow(title = labelA, checked = checkedA, onChange = onA)
                RowDivider()
                val labelB = stringResource(R.string.ios_alert_battery)
                val checkedB = prefs.getBoolean("alert_battery", true)
                val onB = remember(flow) { ClientSettingsChangeHandler(flow, kind = 3) }
                ToggleRow(title = labelB, checked = checkedB, onChange = onB)
            }
            else -> {
                // Index 0 gets no divider, so dividers appear only between rows.
                Client.sims.forEachIndexed { index, simInfo ->
                    val sim = simInfo
                    if (index > 0) { RowDivider() }
                    val label = stringResource(R.string.ios_sim_n, sim.slot + 1)
                    // Shows the name, or the carrier when the name is empty, then the number,
                    // joined by a middle dot. Empty parts are dropped, so a blank number leaves
                    // just the name.
                    val value = listOf(sim.name.ifEmpty { sim.carrier }, sim.number).filter { it.isNotEmpty() }.joinToString(" \u00b7 ")
                    GroupRow(title = label, secondary = value)
                }
                RowDivider()
                val saved = flow.getPreferredSim()
                // If nothing is chosen yet, or the chosen SIM is gone, the
                // first SIM is shown as selected.
                val effective = if (saved != null && Client.sims.any { it.slot == saved }) saved else Client.sims.first().slot
                val simLabels = Client.sims.map { simInfo ->
                    val sim = simInfo
                    stringResource(R.string.ios_sim_label, sim.slot + 1, sim.name.ifEmpty { sim.carrier })
                }
                val onSelect = remember(flow) { ClientSettingsChangeHandler(flow, kind = 1) }
                // The picker works in list positions, so the effective slot is mapped back to its
                // index, and coerceAtLeast(0) keeps a -1 from reaching the picker.
                Segmented(items = simLabels, selected = Client.sims.indexOfFirst { it.slot == effective }.coerceAtLeast(0), onSelect = onSelect, modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 12.dp))
            }
        }
}
