// Stands for the library members that the compiled bodies of this package call in internal or compiled forms (composer, alignment, icon builder).
package app.zenvavan.android.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.PersistentCompositionLocalMap
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.materialize
import androidx.compose.ui.unit.dp

/** Closes a node ([isNode]) or a group. */
internal fun Composer.end(isNode: Boolean) = if (isNode) endNode() else endReplaceGroup()

/** The compiled form takes the force bit first and the changed test second. */
internal fun Composer.shouldExecute(flags: Int, parametersChanged: Boolean) = shouldExecute(parametersChanged, flags)

/** The composer's locals map, which the runtime keeps as a persistent map. */
internal fun Composer.currentCompositionLocalScope() = currentCompositionLocalMap as PersistentCompositionLocalMap

/** Composer.materialize, whose JVM name is materializeModifier. */
internal fun AbsoluteAlignment.materializeModifier(composer: Composer, modifier: Modifier) = composer.materialize(modifier)

/** The icon builder's constructor in compiled form: sizes as raw dp; [defaults] bit 5 leaves the tint to its default. */
internal fun ImageVector.Companion.Builder(name: String, defaultWidth: Float, defaultHeight: Float, viewportWidth: Float,
    viewportHeight: Float, tintColor: Long, tintBlendMode: Int, autoMirror: Boolean, defaults: Int) =
    ImageVector.Builder(name, defaultWidth.dp, defaultHeight.dp, viewportWidth, viewportHeight,
        tintColor = if (defaults and 32 != 0) Color.Unspecified else Color(tintColor.toULong()), autoMirror = autoMirror)
