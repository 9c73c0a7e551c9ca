/*
 * Keeps the arguments of one PhoneKey.EditField_xFWE6i0 call, with its two flag words, so the
 * field can be composed again with the same values.
 */
package app.zenvavan.android.client

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier

/** Restart lambda that re-invokes the contact edit field with updated changed flags. */
class EditFieldRecompose(
    @JvmField val name: String,
    @JvmField val onChange: (String) -> Unit,
    @JvmField val label: String,
    @JvmField val count: Int,
    @JvmField val modifier: Modifier,
    @JvmField val enabled: Boolean,
    @JvmField val readOnly: Boolean,
    @JvmField val changedFlags: Int,
    @JvmField val extraFlags: Int
) : (ComposerImpl, Int) -> Unit {
    override fun invoke(composer: ComposerImpl, changed: Int) {
        // changedFlags gets bit 0x1 set before updateChangedFlags, while extraFlags passes through
        // unchanged. The changed argument is not used.
        PhoneKey.EditField_xFWE6i0(
            name, onChange, label, count, modifier, enabled, readOnly, composer,
            AnchoredGroupPath.updateChangedFlags(changedFlags or 0x00000001),
            extraFlags
        )
    }
}
