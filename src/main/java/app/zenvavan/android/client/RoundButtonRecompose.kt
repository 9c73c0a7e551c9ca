/*
 * Keeps one round button's arguments and calls SmallRound or BigButton again, chosen by kind, when
 * Compose recomposes that scope.
 */
package app.zenvavan.android.client

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2

/** kind 0: recomposes a small round button; otherwise a big button. */
class RoundButtonRecompose(
    private val activity: ClientCallActivity,
    private val icon: ImageVector,
    private val label: String,
    private val color: Color,
    private val onClick: Function0<Unit>,
    private val changed: Int,
    private val kind: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        force: Int,
    ) {
        // Both branches get the same arguments, and only kind decides which composable redraws;
        // for example, kind 2 redraws BigButton.
        when (kind) {
            // changed or 1 makes this call run rather than skip.
            0 -> activity.SmallRound(
                icon,
                label,
                color,
                onClick,
                composer,
                updateChangedFlags(changed or 1)
            )
            else -> activity.BigButton(
                icon,
                label,
                color,
                onClick,
                composer,
                updateChangedFlags(changed or 1)
            )
        }
    }
}
