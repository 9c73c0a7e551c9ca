/*
 * Draws the recent calls as a lazy column inside a box, with padding that grows with halfBottom.
 * The item builder is cached in the composer and rebuilt only when the list, version or open
 * callback change, so recompositions that change none of those reuse the same builder instance.
 */
package app.zenvavan.android.client

import androidx.compose.foundation.layout.BoxScopeInstance
import androidx.compose.foundation.layout.`PaddingValues_a9UjIt4$default`
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.lazy.LazyColumn

internal class CallsListBox(
    private val halfBottom: Float,
    private val ordered: List<CallEntry>,
    private val version: Int,
    private val onOpen: (CallEntry) -> Unit,
    private val simFor: MutableState<Any?>
) : (BoxScopeInstance, ComposerImpl, Int) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: BoxScopeInstance, composer: ComposerImpl, flags: Int) {
        // The body runs only when the composer says this group must execute; otherwise the whole
        // group is skipped unchanged.
        if (composer.shouldExecute(flags and 1, (flags and 0x11) != 16)) {
            // The padding value is halfBottom plus 8, so a halfBottom of 40 gives 48.
            val contentPadding = `PaddingValues_a9UjIt4$default`(0f, halfBottom + 8, 7)
            // simFor is not compared here, so a new state object alone does not rebuild the cached
            // builder.
            val changed = composer.changedInstance(ordered) or composer.changed(version) or composer.changed(onOpen)
            var content = composer.rememberedValue()
            // The builder is also created on first composition, when nothing is remembered yet.
            if (changed || content === Composer.Empty) {
                content = RecentsListItems(ordered, version, onOpen, simFor)
                composer.updateRememberedValue(content)
            }
            LazyColumn(0, 507, null, null, null, contentPadding, null, composer, null, null, content as (Any?) -> Unit, false)
        } else composer.skipToGroupEnd()
    }
}
