package app.zenvavan.android.client

import androidx.compose.foundation.lazy.LazyListScope
import app.zenvavan.android.ui.ItemContentType
import app.zenvavan.protocol.SecureKeySelector

class ChatItemsContent(
    private val items: kotlin.collections.List<kotlin.Any?>,
    private val index: app.zenvavan.android.client.ReactionIndex,
    private val cs: app.zenvavan.android.client.IosColors,
    private val myId: kotlin.Int?,
    private val ctx: android.content.Context,
    private val callStarted: androidx.compose.runtime.MutableState<kotlin.Boolean?>
) : kotlin.Function1<androidx.compose.foundation.lazy.LazyListScope, kotlin.Unit> {

    override fun invoke(scope: LazyListScope) {
        val keySelector = SecureKeySelector(6)
        // One content renderer is built per invoke and shared by every row.
        val itemContent = ChatScreenItemContent(items, index, cs, myId, ctx, callStarted)
        // Keys from keySelector must be unique across items, because a lazy list throws on
        // duplicate keys; the content type lets rows of the same kind reuse slots.
        scope.items(
            this.items.size,
            { i -> keySelector(items[i]) },
            ItemContentType(2, items),
            { i -> itemContent(this, i) }
        )
    }
}
