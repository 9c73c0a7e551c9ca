// Stands for foundation's LazyColumn in the compiled call form of the calls list's body, with its parameters in that form's order.
package androidx.compose.foundation.lazy

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composer
import androidx.compose.runtime.call
import androidx.compose.ui.unit.dp

/**
 * The column with [content]; of the other parameters, [defaults] (in the full list's order: modifier
 * 0, state 1, content padding 2, ...) leaves all but the content padding to their defaults.
 */
@Suppress("UNUSED_PARAMETER")
fun LazyColumn(changed: Int, defaults: Int, modifier: Any?, state: Any?, verticalArrangement: Any?,
    contentPadding: PaddingValues?, horizontalAlignment: Any?, composer: Composer, flingBehavior: Any?,
    overscrollEffect: Any?, content: (LazyListScope) -> Unit, reverseLayout: Boolean) = composer.call {
    LazyColumn(
        contentPadding = if (defaults and 4 != 0) PaddingValues(0.dp) else contentPadding ?: PaddingValues(0.dp),
        content = content,
    )
}
