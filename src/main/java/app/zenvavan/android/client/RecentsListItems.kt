/*
 * Builds the lazy list content by registering one item per call entry, with a content type made
 * from the list. Each item is drawn by RecentsItems. The public constructor always chooses variant
 * 0, and any other classId does nothing. The fields are typed Any? and are cast back in invoke, so
 * their runtime types must match the variant.
 */
package app.zenvavan.android.client

import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import app.zenvavan.android.ui.ItemContentType

/**
 * classId picks the variant. The field names fit variant 0, the items of the recent calls list.
 */
internal class RecentsListItems(
    private val ordered: Any?,
    private val onOpen: Any?,
    private val simFor: Any?,
    private val version: Int,
    private val classId: Int
) : (Any?) -> Unit {
    constructor(ordered: List<CallEntry>, version: Int, onOpen: (CallEntry) -> Unit, simFor: MutableState<Any?>) :
        this(ordered, onOpen, simFor, version, 0)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(receiver: Any?) {
        when (classId) {
            // Items of the recent calls list
            0 -> {
                val list = ordered as List<CallEntry>
                // The receiver must be the list's interval content; it is the scope that items are
                // added to.
                val content = receiver as LazyListIntervalContent
                val size = list.size
                val contentType = ItemContentType(2, list)
                val itemContent = RecentsItems(list, version, onOpen as (CallEntry) -> Unit, simFor as MutableState<Any?>)
                // No key function is given, so items are identified by position, and a new call at
                // the top shifts which entry each row shows.
                content.items(size, null, contentType, ComposableLambdaImpl(802480018, itemContent, true))
            }
        }
    }
}
