package app.zenvavan.android.client

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** One row of a chat's texts, as ChatItemsContent hands it an index: the text's bubble (ChatMessageItem). */
class ChatScreenItemContent(
    private val items: List<Any?>,
    private val reactions: ReactionIndex,
    private val colors: IosColors,
    private val lastSim: Int?,
    private val context: Context,
    private val deleting: MutableState<Boolean?>,
) {
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) =
        scope.ChatMessageItem(items as List<TextMessage>, index, reactions, colors, lastSim, context, deleting as MutableState<Boolean>)
}
