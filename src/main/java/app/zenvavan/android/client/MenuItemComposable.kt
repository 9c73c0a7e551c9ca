/*
 * Rebuilds a menu item or a chooser dialog on recomposition: classes 1 and 2 call
 * PhoneKey.SimChooserDialog with flag mask 49, and every other class calls
 * ClientStyleKt.BlockMenuItem with mask 7.
 */
package app.zenvavan.android.client

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

/** Restart lambda that re-invokes BlockMenuItem (class 0 and others) or
 *  SimChooserDialog (classes 1 and 2) with the captured label and click handler. */
class MenuItemComposable(
    private val label: String,
    private val onClick: () -> Unit,
    changed: Int,
    private val classId: Int,
) : Function2<ComposerImpl, Int, Unit> {
    /**
     * Takes the same values with onClick first and forwards them to the primary constructor, so
     * both argument orders build an identical object.
     */
    constructor(
        onClick: () -> Unit,
        label: String,
        changed: Int,
        classId: Int,
    ) : this(label, onClick, changed, classId)

    override fun invoke(
        composer: ComposerImpl,
        force: Int,
    ): Unit = when (classId) {
        0 -> ClientStyleKt.BlockMenuItem(AnchoredGroupPath.updateChangedFlags(7), composer, label, onClick)
        1 -> PhoneKey.SimChooserDialog(AnchoredGroupPath.updateChangedFlags(49), composer, label, onClick)
        2 -> PhoneKey.SimChooserDialog(AnchoredGroupPath.updateChangedFlags(49), composer, label, onClick)
        else -> ClientStyleKt.BlockMenuItem(AnchoredGroupPath.updateChangedFlags(7), composer, label, onClick)
    }
}
