package app.zenvavan.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * The bridge's home page, top to bottom: an offered update, the subscription, what is missing, the
 * status, an ongoing call, the setup steps, the next call audio step and the pairing card.
 */
@Composable
internal fun HomeScreen(
    state: AppState,
    steps: List<SetupStep>,
    setup: AudioSetup?,
    padding: PaddingValues,
    onAccount: () -> Unit,
    onStep: (Int) -> Unit,
) {
    LazyColumn(
        contentPadding = PaddingValues(16.dp, padding.calculateTopPadding() + 8.dp, 16.dp, 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        state.update?.let { update -> item { UpdateCard(update) } }
        item { HomeItemContent(state, onAccount, 0)(this) }
        // Something required is missing, or the engine is off while a call audio step waits.
        if (state.missingRequired.isNotEmpty() || (setup != null && state.bridge.let { it == null || !it.engine })) {
            item { SetupRequiredItem {} }
        }
        item { HomeSectionContent(state, 0)(this) }
        val bridge = state.bridge
        if (bridge != null && bridge.call != "idle") {
            item { CallCard(bridge.call, bridge.number.orEmpty(), bridge.audio, bridge.clientAndroid) }
        }
        if (steps.isNotEmpty()) item { SetupCard(steps) }
        // The call audio step waits until nothing required is missing.
        if (setup != null && state.missingRequired.isEmpty()) item { AudioSetupCard(setup, onStep) }
        if (bridge != null) item { HomeSectionContent(state, 2)(this) }
    }
}
