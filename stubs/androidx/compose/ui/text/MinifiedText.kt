// Stands for ui-text's TextRange under the Paragraph file facade that R8 merged it into.
package androidx.compose.ui.text

typealias ParagraphKt = MinifiedTextRange

object MinifiedTextRange {
    @JvmStatic
    fun TextRange(start: Int, end: Int) = androidx.compose.ui.text.TextRange(start, end)
}
