/*
 * Fills a lazy list with the categories screen when invoked with a LazyListScope, adding items in
 * a fixed order: the title with a spacer, one row item per pair of categories, the number tile,
 * then the call section. It keeps no state of its own and only passes the shared state and
 * launchers on to the call section.
 */
package app.zenvavan.android.client

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The categories screen as lazy items: a heading, the category tiles two by two,
 *  the number tile and the calls section. */
class CategoriesListContent(
    private val count: Int,
    private val colors: IosColors,
    private val onSelect: (Category) -> Unit,
    private val state: MutableState<String>,
    private val launcher: ManagedActivityResultLauncher<String, Boolean?>,
    private val launcher1: ManagedActivityResultLauncher<String, Boolean?>,
    private val state1: MutableState<Boolean>
) : Function1<LazyListScope, Unit> {
    override fun invoke(content: LazyListScope) {
        content.item {
            SectionTitle(options(count))
            Spacer(Modifier.height(16.dp))
        }
        // chunked(2) gives pairs with a shorter last chunk when the count is odd, so for example
        // five categories make rows of 2, 2 and 1.
        CATEGORIES.chunked(2).forEach { row ->
            content.item {
                Row {
                    CategoryTile(row[0], colors) { onSelect(row[0]) }
                    // getOrNull(1) is null for a one-item last row, which then shows a single
                    // tile.
                    row.getOrNull(1)?.let { second ->
                        CategoryTile(second, colors) { onSelect(second) }
                    }
                }
            }
        }
        content.item {
            CallNumberTile(colors, onSelect)
        }
        content.item {
            CallSection(colors, state, launcher, launcher1, state1)
        }
    }
}
