// Stands for androidx.activity's outline class: short code sequences shared by the compiled bodies and value classes.
package androidx.activity

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.stringResource

@Suppress("ClassName")
object `BackEventCompat$$ExternalSyntheticOutline0` {
    /** Writes a node's composite key hash: remembers [remembered] and hands [hash] to [setter]. */
    @JvmStatic
    fun <T> m(remembered: Int, composer: Composer, hash: Int, setter: T.(Int) -> Unit) {
        composer.updateRememberedValue(remembered)
        composer.apply(hash, setter)
    }

    /** A path that starts at ([x], [y]). */
    @JvmStatic
    fun m(x: Float, y: Float): PathBuilder = PathBuilder().moveTo(x, y)

    /** A string of the app's resources read inside its own replace group [key]. */
    @JvmStatic
    fun m(composer: Composer, key: Int, id: Int, reader: Composer, isNode: Boolean): String {
        composer.startReplaceGroup(key)
        val text = stringResource(id, reader)
        if (isNode) composer.endNode() else composer.endReplaceGroup()
        return text
    }

    /** One step of a generated hashCode: ([value] + [result]) * [multiplier]. */
    @JvmStatic
    fun m(value: Int, result: Int, multiplier: Int): Int = (value.hashCode() + result) * multiplier

    /** One step of a generated hashCode over a long field: ([result] + hash of [value]) * [multiplier]. */
    @JvmStatic
    fun m(result: Int, multiplier: Int, value: Long): Int = (value.hashCode() + result) * multiplier
}
