// Stands for the library members that the compiled bodies of this package call in internal or compiled forms (composer, alignment, icon builder, text style copy).
package app.zenvavan.android

import androidx.compose.runtime.Composer
import androidx.compose.runtime.PersistentCompositionLocalMap
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.materialize
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextIndent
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
 * TextStyle.copy in its compiled defaults form, with the parameters that form passes; [defaults] keeps the
 * bits of the full list (colour 0, size 1, weight 2, family 5, letter spacing 7, direction 16,
 * line height 17, indent 18).
 */
internal fun TextStyle.Companion.`copy_p1EtxEg$default`(style: TextStyle, color: Long, fontSize: Long,
    fontWeight: FontWeight?, fontFamily: FontFamily?, letterSpacing: Long, textDirection: Int, lineHeight: Long,
    textIndent: TextIndent?, defaults: Int): TextStyle {
    fun given(bit: Int) = defaults and (1 shl bit) == 0
    return style.copy(
        color = if (given(0)) colorOf(color) else style.color,
        fontSize = if (given(1)) textUnitOf(fontSize) else style.fontSize,
        fontWeight = if (given(2)) fontWeight else style.fontWeight,
        fontFamily = if (given(5)) fontFamily else style.fontFamily,
        letterSpacing = if (given(7)) textUnitOf(letterSpacing) else style.letterSpacing,
        textDirection = if (given(16)) listOf(TextDirection.Ltr, TextDirection.Rtl, TextDirection.Content,
            TextDirection.ContentOrLtr, TextDirection.ContentOrRtl)[textDirection - 1] else style.textDirection,
        lineHeight = if (given(17)) textUnitOf(lineHeight) else style.lineHeight,
        textIndent = if (given(18)) textIndent else style.textIndent,
    )
}
