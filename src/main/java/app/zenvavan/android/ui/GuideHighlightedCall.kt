/*
 * Stores the text, selected state, content lambda and both int arguments, then passes them back to
 * Highlighted on each invoke. It ignores the incoming Int and sets the lowest bit of changed
 * before updateChangedFlags.
 */
package app.zenvavan.android.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.updateChangedFlags

/**
 * Restarts [Highlighted] with the captured arguments on recomposition.
 */
class GuideHighlightedCall(
    private val text: String,
    private val selected: Boolean,
    private val content: ComposableLambda,
    private val changed: Int,
    private val extra: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        ignored: Int,
    ) {
        Highlighted(text, selected, content, composer, updateChangedFlags(changed or 1), extra)
    }
}
