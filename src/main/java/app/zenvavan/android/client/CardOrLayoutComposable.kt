/*
 * Rebuilds one of two composables on recomposition: a classId of 0 calls GroupCard, and any other
 * value calls SimpleLayout, each with the same captured modifier and content lambda.
 */
package app.zenvavan.android.client

import androidx.compose.material.icons.filled.AddKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier

/** Restart lambda that re-invokes GroupCard (class 0) or SimpleLayout
 *  with the captured modifier and content. */
internal class CardOrLayoutComposable(
    private val modifier: Modifier,
    private val content: ComposableLambdaImpl,
    changed: Int,
    private val classId: Int,
) : Function2<ComposerImpl, Int, Unit> {
    /**
     * The incoming force value is ignored, and the flags passed on are always the constant 49 run
     * through updateChangedFlags.
     */
    override fun invoke(
        composer: ComposerImpl,
        force: Int,
    ): Unit = when (classId) {
        0 -> ClientStyleKt.GroupCard(modifier, content, composer, AnchoredGroupPath.updateChangedFlags(49))
        else -> AddKt.SimpleLayout(modifier, content, composer, AnchoredGroupPath.updateChangedFlags(49))
    }
}
