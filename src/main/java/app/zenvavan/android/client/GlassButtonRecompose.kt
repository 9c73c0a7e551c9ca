/*
 * Keeps a glass button's arguments so that Compose can call GlassButton again when that button's
 * scope is invalidated.
 */
package app.zenvavan.android.client

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2

class GlassButtonRecompose(
    private val activity: ClientCallActivity,
    private val icon: ImageVector,
    private val label: String,
    private val highlighted: Boolean,
    private val size: Dp,
    private val enabled: Boolean,
    private val onClick: Function0<Unit>,
    private val changed: Int,
    private val defaults: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Or-ing 1 into changed sets the force bit, so the button redraws instead of skipping. The
     * composer's own force argument is ignored.
     */
    override fun invoke(
        composer: Composer,
        force: Int,
    ) = activity.GlassButton(
        icon,
        label,
        highlighted,
        size,
        enabled,
        onClick,
        composer,
        updateChangedFlags(changed or 1),
        defaults
    )
}
