/*
 * target is cast to a SnapshotStateList only in the kind-0 branch, which returns Unit after
 * removing. Any other kind leaves target untouched and returns null.
 */
package app.zenvavan.android.client

import androidx.compose.runtime.snapshots.SnapshotStateList

/** Kind 0 removes the row at [index]. */
class RemoveRowAction(
    @JvmField val index: Int,
    @JvmField val kind: Int,
    @JvmField val target: Any?
) : () -> Any? {

    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                (target as SnapshotStateList<*>).removeAt(index)
                return Unit
            }
        }
        return null
    }
}
