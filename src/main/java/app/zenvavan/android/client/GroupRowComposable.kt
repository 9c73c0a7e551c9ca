/*
 * Rebuilds GroupRow on recomposition from its six captured arguments, passing the stored changed
 * and defaults masks back in.
 */
package app.zenvavan.android.client

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.graphics.vector.ImageVector

/** Restart lambda that re-invokes GroupRow with the captured arguments and
 *  the original changed and default flags. */
class GroupRowComposable(
    private val title: String,
    private val detail: String?,
    private val accent: Long,
    private val icon: ImageVector?,
    private val highlighted: Boolean,
    private val onClick: (() -> Unit)?,
    private val changed: Int,
    private val defaults: Int,
) : Function2<ComposerImpl, Int, Unit> {
    /**
     * changed or 1 sets the lowest bit before updateChangedFlags, so 6 becomes 7, while defaults
     * passes through unchanged and any omitted parameters get their defaults again.
     */
    override fun invoke(
        composer: ComposerImpl,
        force: Int,
    ): Unit = ClientStyleKt.GroupRow_FU0evQE(
        title, detail, accent, icon, highlighted, onClick, composer,
        AnchoredGroupPath.updateChangedFlags(changed or 1), defaults,
    )
}
