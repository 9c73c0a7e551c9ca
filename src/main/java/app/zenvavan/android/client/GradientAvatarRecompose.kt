/*
 * Redraws GradientAvatar_rAjV9yQ with the stored name and size when invoked, taking the composer
 * from the first argument and ignoring the second.
 */
package app.zenvavan.android.client

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import kotlin.jvm.functions.Function2

class GradientAvatarRecompose(
    private val name: String,
    private val size: Float,
    changed: Int,
) : Function2<Any?, Any?, Unit> {
    override fun invoke(p1: Any?, p2: Any?) {
        val composer = p1 as ComposerImpl
        // the changed flags are always 49, whatever value was passed in
        ClientStyleKt.GradientAvatar_rAjV9yQ(name, size, composer, AnchoredGroupPath.updateChangedFlags(49))
    }
}
