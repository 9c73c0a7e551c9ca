/*
 * Orders items in one of three modes chosen by classId. Mode 0 ranks conversations by the position
 * of their key in a list. Other modes wrap a comparator and break its ties between semantics
 * nodes.
 */
package app.zenvavan.android.client

import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.semantics.SemanticsNode
import java.util.Comparator

class PinnedOrderComparator<T>(
    private val classId: Int,
    private val order: Any?,
) : Comparator<T> {
    constructor(comparator: Comparator<in T>) : this(
        1,
        comparator,
    )

    override fun compare(
        a: T,
        b: T,
    ): Int =
        when (this.classId) {
            // For example, with order [b, a], keys a, b and c rank 1, 0 and MAX_VALUE, giving b,
            // a, c. Two keys missing from the list compare equal.
            0 -> {
                // keys missing from the order list sort last
                val list = order as ArrayList<*>
                val index = list.indexOf((a as Conversation).key)
                val i =
                    if (index >= 0) {
                        index
                    } else {
                        Int.MAX_VALUE
                    }
                val index2 = list.indexOf((b as Conversation).key)
                compareValues(
                    i,
                    if (index2 >= 0) index2 else Int.MAX_VALUE,
                )
            }
            // Ties from the wrapped comparator fall back to LayoutNode.ZComparator on the nodes'
            // layout nodes.
            1 -> {
                var n = (order as Comparator<T>).compare(a, b)
                if (n == 0) {
                    n = LayoutNode.ZComparator.compare(
                        (a as SemanticsNode).layoutNode,
                        (b as SemanticsNode).layoutNode,
                    )
                }
                n
            }
            else -> {
                // Any other classId wraps another PinnedOrderComparator and breaks its ties by
                // semantics node id.
                var n = (order as PinnedOrderComparator<T>).compare(a, b)
                if (n == 0) {
                    n = compareValues(
                        (a as SemanticsNode).id,
                        (b as SemanticsNode).id,
                    )
                }
                n
            }
        }
}
