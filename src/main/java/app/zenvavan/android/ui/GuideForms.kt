package app.zenvavan.android.ui

import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.runtime.Composer
import androidx.compose.runtime.call
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import app.zenvavan.android.data.Plan

/** Guide.kt's composables (facade GuideKt) in the compiled form the decompiled bodies call them. */
typealias GuideKt = GuideForms

object GuideForms {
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
