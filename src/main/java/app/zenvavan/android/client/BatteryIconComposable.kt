package app.zenvavan.android.client

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

/** Restart lambda that re-invokes BatteryIcon with the captured level,
 *  charging flag and colour. */
class BatteryIconComposable(
    private val percent: Int,
    private val charging: Boolean,
    private val ink: Long,
    changed: Int,
) : Function2<ComposerImpl, Int, Unit> {
    /**
     * The captured changed value is dropped. A fixed flag is passed, and force is ignored.
     */
    override fun invoke(
        composer: ComposerImpl,
        force: Int,
    ): Unit = ClientStyleKt.BatteryIcon_XO_JAsU(percent, charging, ink, composer, AnchoredGroupPath.updateChangedFlags(1))
}
