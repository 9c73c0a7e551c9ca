package app.zenvavan.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.call
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.zenvavan.android.AppUpdates
import app.zenvavan.android.R

/** Makers whose settings differ on the way to Developer options; the others follow DEFAULT. */
enum class GuideBrand { DEFAULT, XIAOMI, SAMSUNG }

/** Shown instead of everything else while the server says this version is too old; tapping updates. */
@Composable
fun UpdateRequiredScreen(info: AppUpdates.Info, onUpdate: () -> Unit) {
    Column(
        Modifier.fillMaxSize().clickable(onClick = onUpdate).padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.update_required_title), style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(12.dp))
        Text(info.forceMessage ?: stringResource(R.string.update_required_text))
    }
}

/**
 * The call audio walkthrough from [step] (0 to 3): what the steps are, Developer options (with
 * the maker's About phone), Wi-Fi, then Wireless debugging and its pairing code. Back and Next move
 * between steps; Done, on the last, runs [onDone].
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun GuideScreen(padding: PaddingValues, brand: GuideBrand, step: Int, onDone: () -> Unit) {
    val current = remember { GuideStepFactory(step, 0)() as MutableIntState }
    val at = current.intValue
    Column(
        Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        LinearProgressIndicator({ GuideStepFactory(at, 1)() as Float }, Modifier.fillMaxWidth())
        when (at) {
            0 -> {
                Text(stringResource(R.string.setup_title), style = MaterialTheme.typography.headlineSmall)
                for (title in listOf(R.string.setup_devopts_title, R.string.setup_wifi_title, R.string.setup_wd_title, R.string.setup_pair_title)) {
                    Text(stringResource(title))
                }
                CallsOffNotice(0, currentComposer)
            }
            1 -> {
                GuideText(R.string.setup_devopts_title, when (brand) {
                    GuideBrand.XIAOMI -> R.string.setup_devopts_detail_xiaomi
                    GuideBrand.SAMSUNG -> R.string.setup_devopts_detail_samsung
                    GuideBrand.DEFAULT -> R.string.setup_devopts_detail_default
                })
                DeveloperOptionsPicture(brand, currentComposer, 0)
            }
            2 -> {
                GuideText(R.string.setup_wifi_title, R.string.setup_wifi_detail)
                WifiPicture(0, currentComposer)
            }
            else -> {
                GuideText(R.string.setup_wd_title, R.string.setup_wd_detail)
                WirelessDebuggingPicture(0, currentComposer)
                GuideText(R.string.setup_pair_title, R.string.setup_pair_detail)
                PairingCodePicture(0, currentComposer)
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            if (at > 0) TextButton(GuideStepChange(current, 0)) { Text(stringResource(R.string.action_back)) } else Spacer(Modifier)
            Button(
                { if (at >= 3) onDone() else GuideStepChange(current, 1)() },
                content = GuideStateContent(current as ParcelableSnapshotMutableIntState, 0) as @Composable RowScope.() -> Unit,
            )
        }
    }
}

@Composable
private fun GuideText(title: Int, detail: Int) {
    Text(stringResource(title), style = MaterialTheme.typography.titleLarge)
    Text(stringResource(detail), color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * A mock of the phone's About phone page: the maker's rows ([GuideLambda8] kind 0), where the row
 * to tap seven times is the build row; [GuideRecompose] draws it again.
 */
internal fun DeveloperOptionsPicture(brand: GuideBrand, composer: Composer, changed: Int) = composer.restartable(-1_190_442_316, {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            GuideLambda8(0, brand).invoke(this, currentComposer, 0)
        }
    }
}) { GuideRecompose(brand, changed).invoke(it, 0) }

/**
 * One row of a mock settings page as the compiled bodies call it: [GuideOptionRow] (an optional
 * icon, the title over the value, an optional switch); [label], when given, points at it.
 * [GuideMockRowCall] draws it again.
 */
internal fun MockRow(title: String, value: String, checked: Boolean?, showIcon: Boolean, label: String?, composer: Composer, changed: Int,
    defaults: Int) = composer.restartable(153_290_487, {
    Column {
        GuideOptionRow(showIcon, checked, title, value)(this)
        label?.let { Text(it, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary) }
    }
}) { GuideMockRowCall(title, value, checked, showIcon, label, changed, defaults).invoke(it, 0) }

/**
 * A mock phone page: a top bar with [title] and its [actions] (a row), then [content]; no page of
 * the walkthrough in the sources shows one yet. [GuideSlotContent] draws it again.
 */
internal fun MockPhone(title: String, actions: Function3<*, *, *, *>, content: ComposableLambda, composer: Composer, changed: Int,
    defaults: Int) = composer.restartable(-620_331_874, {
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(16.dp, 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            actions.invoke(this, currentComposer)
        }
        content.invoke(currentComposer, 1)
    }
}) { GuideSlotContent(title, actions, content as ComposableLambdaImpl, changed, defaults).invoke(it, 0) }

/** A line of a mock page: [text] beside [content], marked when [selected]; [GuideHighlightedCall] draws it again. */
internal fun Highlighted(text: String, selected: Boolean, content: ComposableLambda, composer: Composer, changed: Int, defaults: Int) =
    composer.restartable(-620_331_875, {
        Row(
            Modifier.fillMaxWidth()
                .background(if (selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent, RoundedCornerShape(12.dp))
                .padding(12.dp, 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text, Modifier.weight(1f))
            content.invoke(currentComposer, 1)
        }
    }) { GuideHighlightedCall(text, selected, content, changed, defaults).invoke(it, 0) }

@Suppress("UNCHECKED_CAST")
private fun Function3<*, *, *, *>.invoke(scope: Any, composer: Composer) {
    if (this is ComposableLambda) invoke(scope, composer, 1) else (this as (Any, Composer, Int) -> Unit)(scope, composer, 1)
}

/** A mock settings switch, shown on or off; it takes no taps. */
@Composable
@JvmName("MockSwitchContent")
internal fun MockSwitch(checked: Boolean) = Switch(checked, null)

/** MockSwitch as the compiled bodies call it. */
internal fun MockSwitch(checked: Boolean, composer: Composer, changed: Int) = composer.call { MockSwitch(checked) }

// The walkthrough's pictures are not in the sources: each is a plain placeholder shape.
@Composable
private fun Placeholder() = Box(Modifier.fillMaxWidth().height(160.dp).background(MaterialTheme.colorScheme.surfaceContainerHigh, RoundedCornerShape(16.dp)))

// Each picture in the compiled form its restart lambda ([StaticContent] 0, 17, 18, 19) calls.
internal fun WifiPicture(changed: Int, composer: Composer) = composer.restartable(-73_215_001, { Placeholder() }) { StaticContent(0).invoke(it, 0) }

internal fun PairingCodePicture(changed: Int, composer: Composer) =
    composer.restartable(-73_215_017, { Placeholder() }) { StaticContent(17).invoke(it, 0) }

internal fun WirelessDebuggingPicture(changed: Int, composer: Composer) =
    composer.restartable(-73_215_018, { Placeholder() }) { StaticContent(18).invoke(it, 0) }

internal fun CallsOffNotice(changed: Int, composer: Composer) = composer.restartable(-73_215_019, { Placeholder() }) { StaticContent(19).invoke(it, 0) }

/**
 * The bridge's home page, top to bottom: an offered update, the subscription, what is missing, the
 * status, an ongoing call, the setup steps, the next call audio step and the pairing card.
 */
@Composable
fun HomeScreen(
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
        content = HomeListContent(state, setup, steps, onAccount, onStep, 0) as LazyListScope.() -> Unit,
    )
}
