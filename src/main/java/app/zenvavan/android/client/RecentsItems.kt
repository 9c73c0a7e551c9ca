/*
 * Draws one row of the recent calls lazy list, for the entry at the given index. It works out
 * whether scope or index changed. When neither did and nothing else forces it, it skips. Otherwise
 * it draws a RecentRow with a SIM callback that writes into simFor. The lazy list calls this
 * through RecentsListItems for each index.
 */
package app.zenvavan.android.client

import androidx.compose.foundation.lazy.LazyItemScopeImpl
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState

internal class RecentsItems(
    private val ordered: List<CallEntry>,
    private val version: Int,
    private val onOpen: (CallEntry) -> Unit,
    private val simFor: MutableState<Any?>
) : (LazyItemScopeImpl, Int, ComposerImpl, Int) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: LazyItemScopeImpl, index: Int, composer: ComposerImpl, changed: Int) {
        // When the caller's flags say nothing about the scope, the composer is asked: 4 means
        // changed, 2 means unchanged.
        var dirty = if ((changed and 6) == 0) (if (composer.changed(scope)) 4 else 2) or changed else changed
        if ((changed and 0x30) == 0) {
            // The index gets the same treatment, with 32 for changed and 16 for unchanged.
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        if (composer.shouldExecute(dirty and 1, (dirty and 0x93) != 146)) {
            // The index stays below ordered.size because that size is the item count registered
            // with the list.
            val entry = ordered[index]
            composer.startReplaceGroup(-1496212836)
            // The SIM callback is made once per row group and then reused, so each recomposition
            // passes RecentRow the same instance.
            var onSim = composer.rememberedValue()
            if (onSim === Composer.Empty) {
                onSim = RecentsCallback(0, simFor)
                composer.updateRememberedValue(onSim)
            }
            RecentRow(version, entry, onOpen, onSim as (Any?) -> Any?, composer, 3072)
            composer.end(false)
        } else composer.skipToGroupEnd()
    }
}
