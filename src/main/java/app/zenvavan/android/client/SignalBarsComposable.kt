package app.zenvavan.android.client

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

/** Restart lambda that re-invokes SignalBars with the captured level and colour. */
class SignalBarsComposable(
    private val level: Int,
    changed: Int,
    private val fg: Long,
) : Function2<ComposerImpl, Int, Unit> {
    /**
     * The captured changed value is dropped. A fixed flag is passed, and force is ignored.
     */
    override fun invoke(
        composer: ComposerImpl,
        force: Int,
    ): Unit = ClientStyleKt.SignalBars_RPmYEkk(level, fg, composer, AnchoredGroupPath.updateChangedFlags(1))
}
