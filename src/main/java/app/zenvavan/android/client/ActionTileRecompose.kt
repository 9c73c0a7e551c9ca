/*
 * Holds the arguments of one PhoneKey.ActionTile call so the same tile can be composed again from
 * them.
 */
package app.zenvavan.android.client

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

/** Restart lambda that re-invokes an action tile with updated changed flags. */
class ActionTileRecompose(
    @JvmField val icon: ImageVector,
    @JvmField val label: String,
    @JvmField val enabled: Boolean,
    @JvmField val modifier: Modifier,
    @JvmField val onClick: () -> Unit,
    @JvmField val changedFlags: Int
) : (ComposerImpl, Int) -> Unit {

    override fun invoke(composer: ComposerImpl, changed: Int) {
        // The changed argument is ignored. The stored changedFlags, with bit 0x1 forced on, go
        // through AnchoredGroupPath.updateChangedFlags instead.
        PhoneKey.ActionTile(
            icon, label, enabled, modifier, onClick, composer,
            AnchoredGroupPath.updateChangedFlags(changedFlags or 0x00000001)
        )
    }
}
