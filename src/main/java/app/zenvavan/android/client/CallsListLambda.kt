package app.zenvavan.android.client

import androidx.collection.MutableObjectIntMap
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.RowColumnParentData
import androidx.compose.foundation.layout.RowMeasurePolicy
import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.foundation.text.HorizontalScrollLayoutModifier
import androidx.compose.foundation.text.TextLayoutResultProxy
import androidx.compose.foundation.text.`_access$getCursorRectInScroller`
import androidx.compose.runtime.DerivedSnapshotState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.internal.IntRef
import androidx.compose.runtime.snapshots.StateObject
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.LayoutDirection
import app.zenvavan.android.ui.SettingsAdvancedItems

/**
 * classId picks the variant. The field names fit variant 0 only, and the other variants reuse the
 * same slots for other types.
 */
internal class CallsListLambda(
    private val ordered: Any?,
    private val onOpen: Any?,
    private val simFor: Any?,
    private val version: Int,
    private val classId: Int
) : (Any?) -> Unit {
    constructor(ordered: List<CallEntry>, version: Int, onOpen: (CallEntry) -> Unit, simFor: MutableState<Any?>) :
        this(ordered, onOpen, simFor, version, 0)

    /**
     * In row placement, version carries the cross-axis size and simFor carries the positions.
     */
    constructor(placeables: Array<Placeable>, policy: RowMeasurePolicy, crossAxisSize: Int, positions: IntArray) :
        this(placeables, policy, positions, crossAxisSize, 1)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(receiver: Any?) {
        when (classId) {
            // Items of the recent calls list
            0 -> {
                val list = ordered as List<CallEntry>
                val content = receiver as LazyListIntervalContent
                val size = list.size
                val contentType = SettingsAdvancedItems(1, list)
                val itemContent = RecentsItems(list, version, onOpen as (CallEntry) -> Unit, simFor as MutableState<Any?>)
                // There is one item per entry. No keys are given, so items are identified by
                // position.
                content.items(size, null, contentType, ComposableLambdaImpl(802480018, itemContent, true))
            }
            // Places the children of a row, aligned on the cross axis
            1 -> {
                val placeables = ordered as Array<Placeable>
                val policy = onOpen as RowMeasurePolicy
                val positions = simFor as IntArray
                val scope = receiver as Placeable.PlacementScope
                var index = 0
                for (placeable in placeables) {
                    val next = index + 1
                    // A child's own cross-axis alignment wins over the row's vertical alignment.
                    val data = placeable.parentData as? RowColumnParentData
                    val alignment = data?.crossAxisAlignment
                    val y = if (alignment != null) {
                        // The offset lies within the free space, version minus the child's height,
                        // e.g. 48 and 20 leave 28.
                        alignment.`align$foundation_layout`(version - placeable.height, LayoutDirection.Ltr)
                    } else {
                        policy.verticalAlignment.align(0, version - placeable.height)
                    }
                    // positions is indexed alongside placeables, so it must be at least as long.
                    with(scope) { placeable.place(positions[index], y) }
                    index = next
                }
            }
            // Scrolls a single-line text field so the cursor stays visible
            2 -> {
                val modifier = ordered as HorizontalScrollLayoutModifier
                val measureScope = onOpen as MeasureScope
                val placeable = simFor as Placeable
                val placementScope = receiver as Placeable.PlacementScope
                val cursorOffset = modifier.cursorOffset
                val scrollerPosition = modifier.scrollerPosition
                val transformedText = modifier.transformedText
                val proxy = modifier.textLayoutResultProvider.invoke() as TextLayoutResultProxy?
                val rect = `_access$getCursorRectInScroller`(
                    placementScope, cursorOffset, transformedText,
                    proxy?.value, measureScope.layoutDirection == LayoutDirection.Rtl,
                    placeable.width
                )
                // version is passed here as the container size.
                scrollerPosition.update(Orientation.Horizontal, rect, version, placeable.width)
                with(placementScope) {
                    // The content shifts by the scroll offset rounded to whole pixels, e.g. offset
                    // 12.6 places it at -13.
                    placeable.placeRelative(Math.round(-scrollerPosition.offset), 0)
                }
            }
            // Records the smallest nesting depth of each state read by a derived state
            else -> {
                val state = ordered as DerivedSnapshotState<*>
                val ref = onOpen as IntRef
                val map = simFor as MutableObjectIntMap<Any>
                // A derived state that reads itself would recurse, so this is rejected at once.
                if (receiver === state) {
                    throw IllegalStateException("A derived state calculation cannot read itself")
                }
                if (receiver is StateObject) {
                    // Depth is relative to version, e.g. element 5 and version 3 give 2.
                    val depth = ref.element - version
                    val keyIndex = map.findKeyIndex(receiver)
                    // The smallest depth seen is kept. A first read compares against
                    // Int.MAX_VALUE, so it is always stored.
                    map[receiver] = Math.min(depth, if (keyIndex >= 0) map.values[keyIndex] else Int.MAX_VALUE)
                }
            }
        }
    }
}
