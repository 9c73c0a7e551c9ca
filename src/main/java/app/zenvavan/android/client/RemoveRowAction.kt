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
            // The other kind was the text field's line lookup that R8 merged in from the library; it reads a
            // class that is private in ui-text (GapBuffer) and went with it.
        }
        return null
    }
}
