/*
 * Fills a lazy list with one entry per element of items. Each entry is keyed by a
 * SecureKeySelector, tagged with an ItemContentType and drawn by ChatScreenItemContent for its
 * index.
 */
package app.zenvavan.android.client

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import app.zenvavan.android.ui.ItemContentType
import app.zenvavan.protocol.SecureKeySelector

class ChatItemsContent(
    private val items: List<Any?>,
    private val index: ReactionIndex,
    private val cs: IosColors,
    private val myId: Int?,
    private val ctx: Context,
    private val callStarted: MutableState<Boolean?>
) : Function1<LazyListScope, Unit> {

    override fun invoke(scope: LazyListScope) {
        // The key selector and the item renderer are built once per invoke and shared by every
        // item lambda, not created again for each row.
        val keySelector = SecureKeySelector(6)
        val itemContent = ChatScreenItemContent(items, index, cs, myId, ctx, callStarted)
        scope.items(
            this.items.size,
            { i -> keySelector(items[i]) },
            ItemContentType(2, items),
            { i -> itemContent(this, i) }
        )
    }
}
