package app.zenvavan.android.client

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.input.GapBuffer

/** Kind 0 removes the row at [index]; otherwise returns the text line holding offset [index]. */
class ClientContactsLambda44(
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
            else -> {
                // The buffer must hold a TextLayoutResult. Here index is a text offset, not a row.
                val textLayoutResult = (target as GapBuffer).buffer as TextLayoutResult
                return textLayoutResult.multiParagraph.getLineForOffset(index)
            }
        }
    }
}
