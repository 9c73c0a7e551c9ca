package app.zenvavan.android.client

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

/** Restart lambda that re-invokes ComposeIcon with the captured tint and size. */
class ComposeIconComposable(
    private val tint: Long,
    private val size: Float,
    changed: Int,
) : Function2<ComposerImpl, Int, Unit> {
    /**
     * The captured changed value is dropped. A fixed flag is passed, and force is ignored.
     */
    override fun invoke(
        composer: ComposerImpl,
        force: Int,
    ): Unit = ClientStyleKt.ComposeIcon_iPRSM58(tint, size, composer, AnchoredGroupPath.updateChangedFlags(1))
}
