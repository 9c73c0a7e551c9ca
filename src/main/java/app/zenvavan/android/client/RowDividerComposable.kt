package app.zenvavan.android.client

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

/** Restart lambda that re-invokes RowDivider with the captured size and
 *  the original changed and default flags. */
class RowDividerComposable(
    private val thickness: Float,
    private val changed: Int,
    private val defaults: Int,
) : Function2<ComposerImpl, Int, Unit> {
    /**
     * 1 is ORed into the captured changed flags, while defaults pass through exactly as they were
     * captured.
     */
    override fun invoke(
        composer: ComposerImpl,
        force: Int,
    ): Unit = ClientStyleKt.RowDivider_kHDZbjc(thickness, composer, AnchoredGroupPath.updateChangedFlags(changed or 1), defaults)
}
