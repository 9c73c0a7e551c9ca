// Stands for the library members that the compiled bodies of this package call in internal or compiled forms (composer, alignment, icon builder, text style).
package app.zenvavan.android.client

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.PersistentCompositionLocalMap
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.materialize
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.graphics.colorOf
import androidx.compose.ui.graphics.textUnitOf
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

/**
 * TextStyle's constructor in its compiled defaults form, with the parameters that form passes; [defaults] keeps the
 * bits of the full list (colour 0, size 1, weight 2, letter spacing 7, alignment 15, direction 16, line height 17).
 */
internal fun TextStyle(color: Long, fontSize: Long, fontWeight: FontWeight?, letterSpacing: Long, textAlign: Int,
    textDirection: Int, lineHeight: Long, defaults: Int): TextStyle {
    fun given(bit: Int) = defaults and (1 shl bit) == 0
    return TextStyle(
        color = if (given(0)) colorOf(color) else Color.Unspecified,
        fontSize = textUnitOf(if (given(1)) fontSize else 0L),
        fontWeight = if (given(2)) fontWeight else null,
        letterSpacing = textUnitOf(if (given(7)) letterSpacing else 0L),
        textAlign = if (given(15)) TextAlign.values()[textAlign - 1] else TextAlign.Unspecified,
        textDirection = if (given(16)) listOf(TextDirection.Ltr, TextDirection.Rtl, TextDirection.Content,
            TextDirection.ContentOrLtr, TextDirection.ContentOrRtl)[textDirection - 1] else TextDirection.Unspecified,
        lineHeight = textUnitOf(if (given(17)) lineHeight else 0L),
    )
}

/**
 * The lazy list's items with the item content as the compiled bodies build it, a runtime composable-lambda
 * object. It is handed on unchecked: a cast with `as` would take it for a two-argument function, the first
 * function interface it implements.
 */
internal fun LazyListIntervalContent.items(count: Int, key: ((Int) -> Any)?, contentType: (Int) -> Any?, itemContent: ComposableLambda) =
    items(count, key, contentType, erased<@Composable LazyItemScope.(Int) -> Unit>(itemContent))

@Suppress("UNCHECKED_CAST")
private fun <T> erased(value: Any): T = value as T
