package app.zenvavan.android.ui

import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.call
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import app.zenvavan.android.AppUpdates
import app.zenvavan.android.data.Plan

/** Guide.kt's composables (facade GuideKt) in the form the compiled bodies call them. */
typealias GuideKt = GuideForms

/** SettingsScreens.kt's composables (facade SettingsScreensKt) in the same form. */
typealias SettingsScreensKt = SettingsForms

/** Runs [content] in a restart group of [key]; [restart] (else [content] again) redraws it when invalidated. */
internal fun Composer.restartable(key: Int, content: @Composable () -> Unit, restart: ((Composer) -> Unit)? = null) {
    val group = startRestartGroup(key)
    group.call(content)
    group.endRestartGroup()?.updateScope { c, _ -> restart?.invoke(c) ?: c.restartable(key, content) }
}

/** HomeScreen as its restart lambda HomeScreenRecompose calls it. */
@Suppress("UNCHECKED_CAST")
fun HomeScreen(state: AppState, steps: List<*>, setup: AudioSetup?, padding: PaddingValues, onAccount: Function0<*>, onStep: Function1<*, *>,
    composer: Composer, changed: Int) = composer.restartable(-1_847_205_113, {
        HomeScreen(state, steps as List<SetupStep>, setup, padding, onAccount as () -> Unit, onStep as (Int) -> Unit)
    }) { HomeScreenRecompose(state, steps, setup, padding, onAccount, onStep, changed).invoke(it, 0) }

/** GuideScreen as its restart lambda GuideSlotContent calls it. */
@Suppress("UNCHECKED_CAST")
fun GuideScreen(padding: PaddingValues, brand: GuideBrand, step: Int, onDone: Function0<*>, composer: Composer, changed: Int) =
    composer.restartable(488_150_273, { GuideScreen(padding, brand, step, onDone as () -> Unit) }) {
        GuideSlotContent(padding, brand, step, onDone, changed).invoke(it, 0)
    }

/** UpdateCard as the home list's item body ([GuideLambda8] kind 7) calls it. */
internal fun UpdateCard(info: AppUpdates.Info, composer: Composer, changed: Int) = composer.call { UpdateCard(info) }

/** CallCard as the home list's item body ([GuideLambda8] kind 8) calls it. */
internal fun CallCard(state: String, name: String?, availability: Boolean, androidPeer: Boolean, composer: Composer, changed: Int) =
    composer.call { CallCard(state, name, availability, androidPeer) }

/** AdvancedScreen as its restart lambda HomeScreenRecompose calls it. */
@Suppress("UNCHECKED_CAST")
fun AdvancedScreen(state: AppState, padding: PaddingValues, onTestCapture: Function0<*>, onTestInject: Function0<*>,
    onShareReport: Function0<*>, onCopyAdb: Function0<*>, composer: Composer, changed: Int) = composer.restartable(-402_310_662, {
        AdvancedScreen(state, padding, onTestCapture as () -> Unit, onTestInject as () -> Unit, onShareReport as () -> Unit, onCopyAdb as () -> Unit)
    }) { HomeScreenRecompose(state, padding, onTestCapture, onTestInject, onShareReport, onCopyAdb, changed).invoke(it, 0) }

@Suppress("UNCHECKED_CAST")
object SettingsForms {
    @JvmStatic
    fun SettingsScreen(state: AppState, padding: PaddingValues, onEnabled: Function1<*, *>, onNewCode: Function0<*>, onAdvanced: Function0<*>,
        language: String?, onLanguage: Function1<*, *>, onTestWake: Function0<*>, composer: Composer, changed: Int) =
        composer.restartable(1_270_338_401, {
            SettingsScreen(state, padding, onEnabled as (Boolean) -> Unit, onNewCode as () -> Unit, onAdvanced as () -> Unit, language,
                onLanguage as (String) -> Unit, onTestWake as () -> Unit)
        })

    @JvmStatic
    fun AdvancedScreen(state: AppState, padding: PaddingValues, onTestCapture: Function0<*>, onTestInject: Function0<*>,
        onShareReport: Function0<*>, onCopyAdb: Function0<*>, composer: Composer, changed: Int) =
        app.zenvavan.android.ui.AdvancedScreen(state, padding, onTestCapture, onTestInject, onShareReport, onCopyAdb, composer, changed)

    @JvmStatic
    fun LinkRow(title: String, detail: String, onClick: Function0<*>, composer: Composer, changed: Int) =
        composer.restartable(-95_221_730, { LinkRow(title, detail, onClick as () -> Unit) })

    @JvmStatic
    fun Group(content: Function2<*, *, *>, composer: Composer, changed: Int) =
        composer.restartable(-1_184_905_339, { Group(content as @Composable () -> Unit) })

    @JvmStatic
    fun MethodPicker(title: String, methods: List<*>, index: Int, onPick: Function1<*, *>, composer: Composer, changed: Int) =
        composer.restartable(613_804_118, { MethodPicker(title, methods as List<String>, index, onPick as (Int) -> Unit) })
}

@Suppress("UNCHECKED_CAST")
object GuideForms {
    /** The referral card's copy and share button labels: not in the sources (only an id refers to them), so nothing is drawn. */
    @JvmField val referralTextButtonContent: (RowScope, Composer, Int) -> Unit = { _, _, _ -> }
    @JvmField val referralTonalButtonContent = referralTextButtonContent

    /**
     * The pairing card's "connect a computer" button: where the computer's PIN, addresses and port
     * come from is not in the sources, so the button is left out.
     */
    @JvmStatic
    fun ConnectComputerButton(target: String, composer: Composer, changed: Int) = Unit

    @JvmStatic
    fun HomeScreen(state: AppState, steps: List<*>, setup: AudioSetup?, padding: PaddingValues, onAccount: Function0<*>, onStep: Function1<*, *>,
        composer: Composer, changed: Int) = app.zenvavan.android.ui.HomeScreen(state, steps, setup, padding, onAccount, onStep, composer, changed)

    @JvmStatic
    fun AccountScreen(state: AppState, padding: PaddingValues, onClose: Function0<*>, composer: Composer, changed: Int) =
        composer.restartable(-1_022_416_905, { AccountScreen(state, padding, onClose as () -> Unit) })

    @JvmStatic
    fun GuideScreen(padding: PaddingValues, brand: GuideBrand, step: Int, onDone: Function0<*>, composer: Composer, changed: Int) =
        app.zenvavan.android.ui.GuideScreen(padding, brand, step, onDone, composer, changed)

    @JvmStatic
    fun PlanCard(plan: Plan, special: Boolean, busy: Boolean, enabled: Boolean, onSelect: Function0<*>, composer: Composer, changed: Int) =
        app.zenvavan.android.ui.PlanCard(plan, special, busy, enabled, onSelect, composer, changed)
}

/**
 * A plan's card: [PlanCardContent] in a card, with the best-offer badge when [special] and a
 * spinner on the button while [busy]; [PlanCardRecompose] draws it again when it is invalidated.
 */
@Suppress("UNCHECKED_CAST")
fun PlanCard(plan: Plan, special: Boolean, busy: Boolean, enabled: Boolean, onSelect: Function0<*>, composer: Composer, changed: Int) {
    val restart = composer.startRestartGroup(-1_300_921_177)
    restart.call {
        Card(Modifier.fillMaxWidth()) {
            PlanCardContent(onSelect as () -> Unit, enabled, special, plan, busy).invoke(this as ColumnScopeInstance, currentComposer, 1)
        }
    }
    restart.endRestartGroup()?.updateScope { c, _ ->
        PlanCardRecompose(plan, special, busy, enabled, onSelect as () -> Unit, changed).invoke(c, 0)
    }
}

/** The plan button's label ([PlanButtonContent]): a spinner while the plan is being bought, else start free or buy. */
internal class PlanButtonLabel(private val loading: Boolean, private val plan: Plan) : (RowScope, Composer, Int) -> Unit {
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) =
        composer.call { with(PlanButtonContent(loading, plan)) { scope.invoke() } }
}
