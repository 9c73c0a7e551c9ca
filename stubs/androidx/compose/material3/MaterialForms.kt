// Stands for material3's composables and theme locals under the JVM names and compiled call forms that the compiled bodies use.
package androidx.compose.material3

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.call
import androidx.compose.runtime.compositionLocalWithComputedDefaultOf
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.colorOf
import androidx.compose.ui.graphics.textUnitOf
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

typealias TextKt = TextForms
typealias CardKt = ButtonForms
typealias IconKt = IconForms
typealias ProgressIndicatorKt = ProgressForms
typealias ColorSchemeKt = ColorSchemeForms
typealias TypographyKt = TypographyForms
typealias AndroidMenu_androidKt = MenuForms

/** True when bit [index] of a compiled defaults mask leaves that parameter to its default. */
internal fun Int.isDefault(index: Int) = this and (1 shl index) != 0

/** A compiled body's row content; a remembered composable lambda of this runtime is no Function3, so it is called as itself. */
@Suppress("UNCHECKED_CAST")
internal fun rowContent(content: Any): @Composable RowScope.() -> Unit =
    if (content is ComposableLambda) { { content.invoke(this, currentComposer, 1) } } else content as @Composable RowScope.() -> Unit

@Suppress("UNCHECKED_CAST")
internal fun slot(content: Any?): (@Composable () -> Unit)? = content as (@Composable () -> Unit)?

private fun overflowOf(value: Int) = when (value) {
    2 -> TextOverflow.Ellipsis
    3 -> TextOverflow.Visible
    4 -> TextOverflow.StartEllipsis
    5 -> TextOverflow.MiddleEllipsis
    else -> TextOverflow.Clip
}

/**
 * Text in its compiled form, without the font style and layout callback; [defaults] keeps
 * the bits of the full parameter list (text 0 ... style 16).
 */
fun Text__4IGK_g(
    text: String, modifier: Modifier?, color: Any?, fontSize: Any?, fontWeight: FontWeight?, fontFamily: FontFamily?,
    letterSpacing: Any?, textDecoration: TextDecoration?, textAlign: Any?, lineHeight: Any?, overflow: Int,
    softWrap: Boolean, maxLines: Int, minLines: Int, style: TextStyle?, composer: Composer, changed: Int,
    changed1: Int, defaults: Int,
) = composer.call {
    Text(
        text,
        modifier = if (defaults.isDefault(1)) Modifier else modifier ?: Modifier,
        color = if (defaults.isDefault(2)) Color.Unspecified else colorOf(color),
        fontSize = if (defaults.isDefault(3)) textUnitOf(null) else textUnitOf(fontSize),
        fontWeight = if (defaults.isDefault(5)) null else fontWeight,
        fontFamily = if (defaults.isDefault(6)) null else fontFamily,
        letterSpacing = if (defaults.isDefault(7)) textUnitOf(null) else textUnitOf(letterSpacing),
        textDecoration = if (defaults.isDefault(8)) null else textDecoration,
        textAlign = if (defaults.isDefault(9)) null else textAlign as TextAlign?,
        lineHeight = if (defaults.isDefault(10)) textUnitOf(null) else textUnitOf(lineHeight),
        overflow = if (defaults.isDefault(11)) TextOverflow.Clip else overflowOf(overflow),
        softWrap = if (defaults.isDefault(12)) true else softWrap,
        maxLines = if (defaults.isDefault(13)) Int.MAX_VALUE else maxLines,
        minLines = if (defaults.isDefault(14)) 1 else minLines,
        style = if (defaults.isDefault(16) || style == null) LocalTextStyle.current else style,
    )
}

fun Icon_ww6aTOc(imageVector: ImageVector, contentDescription: String?, modifier: Modifier?, tint: Any?,
    composer: Composer, changed: Int, defaults: Int) = composer.call {
    Icon(imageVector, contentDescription, if (defaults.isDefault(2)) Modifier else modifier ?: Modifier,
        if (defaults.isDefault(3)) LocalContentColor.current else colorOf(tint))
}

object TextForms {
    @JvmStatic
    fun Text__4IGK_g(
        text: String, modifier: Modifier?, color: Any?, fontSize: Any?, fontWeight: FontWeight?,
        fontFamily: FontFamily?, letterSpacing: Any?, textDecoration: TextDecoration?, textAlign: Any?,
        lineHeight: Any?, overflow: Int, softWrap: Boolean, maxLines: Int, minLines: Int, style: TextStyle?,
        composer: Composer, changed: Int, changed1: Int, defaults: Int,
    ) = androidx.compose.material3.Text__4IGK_g(text, modifier, color, fontSize, fontWeight, fontFamily,
        letterSpacing, textDecoration, textAlign, lineHeight, overflow, softWrap, maxLines, minLines, style,
        composer, changed, changed1, defaults)
}

object IconForms {
    @JvmStatic
    fun Icon_ww6aTOc(imageVector: ImageVector, contentDescription: String?, modifier: Modifier?, tint: Any?,
        composer: Composer, changed: Int, defaults: Int) =
        androidx.compose.material3.Icon_ww6aTOc(imageVector, contentDescription, modifier, tint, composer, changed,
            defaults)
}

/** Buttons and dividers, which the compiled bodies call on the card file facade; defaults masks follow the full parameter lists. */
object ButtonForms {
    @JvmStatic
    fun getTypography(composer: Composer): Typography = composer.call { MaterialTheme.typography }

    @JvmStatic
    fun getColorScheme(composer: Composer): ColorScheme = composer.call { MaterialTheme.colorScheme }

    /** This form has no defaults mask: modifier, enabled and colours always take their defaults. */
    @JvmStatic
    fun IconButton(onClick: Function0<*>, modifier: Modifier?, enabled: Boolean, colors: IconButtonColors?,
        content: Any, composer: Composer, changed: Int) = composer.call {
        IconButton(onClick as () -> Unit, content = slot(content)!!)
    }

    @JvmStatic
    fun Button(onClick: Function0<*>, modifier: Modifier?, enabled: Boolean, shape: Any?, colors: ButtonColors?,
        elevation: ButtonElevation?, border: Any?, contentPadding: Any?, content: Any, composer: Composer,
        changed: Int, defaults: Int) = composer.call {
        // Shape, colours, elevation, border and content padding are ignored here even when passed,
        // so the button always takes the library defaults for them.
        Button(onClick as () -> Unit, if (defaults.isDefault(1)) Modifier else modifier ?: Modifier,
            if (defaults.isDefault(2)) true else enabled, content = rowContent(content))
    }

    @JvmStatic
    fun TextButton(onClick: Function0<*>, modifier: Modifier?, enabled: Boolean, shape: Any?, colors: ButtonColors?,
        elevation: ButtonElevation?, content: Any, composer: Composer, changed: Int, defaults: Int) = composer.call {
        // Shape, colours and elevation are ignored here, whereas the library's TextButton applies
        // them when given.
        TextButton(onClick as () -> Unit, if (defaults.isDefault(1)) Modifier else modifier ?: Modifier,
            if (defaults.isDefault(2)) true else enabled, content = rowContent(content))
    }

    @JvmStatic
    fun FilledTonalButton(onClick: Function0<*>, modifier: Modifier?, enabled: Boolean, shape: Any?,
        colors: ButtonColors?, elevation: ButtonElevation?, border: Any?, content: Any, composer: Composer,
        changed: Int, defaults: Int) = composer.call {
        // Shape, colours, elevation and border are ignored here, whereas the library's button
        // applies them when given.
        FilledTonalButton(onClick as () -> Unit, if (defaults.isDefault(1)) Modifier else modifier ?: Modifier,
            if (defaults.isDefault(2)) true else enabled, content = rowContent(content))
    }

    @JvmStatic
    fun HorizontalDivider_9IZ8Weo(modifier: Modifier?, thickness: Float, color: Any?, composer: Composer,
        changed: Int, defaults: Int) = composer.call {
        HorizontalDivider(if (defaults.isDefault(0)) Modifier else modifier ?: Modifier,
            if (defaults.isDefault(1)) DividerDefaults.Thickness else thickness.dp,
            if (defaults.isDefault(2)) DividerDefaults.color else colorOf(color))
    }
}

object ProgressForms {
    @JvmStatic
    fun CircularProgressIndicator_LxG7B9w(modifier: Modifier?, color: Any?, strokeWidth: Float, trackColor: Any?,
        strokeCap: Int, composer: Composer, changed: Int, defaults: Int) = composer.call {
        // A stroke cap value outside 0 to 2 throws an index error here, whereas the library
        // accepts any int as a StrokeCap.
        CircularProgressIndicator(
            if (defaults.isDefault(0)) Modifier else modifier ?: Modifier,
            if (defaults.isDefault(1)) ProgressIndicatorDefaults.circularColor else colorOf(color),
            if (defaults.isDefault(2)) ProgressIndicatorDefaults.CircularStrokeWidth else strokeWidth.dp,
            if (defaults.isDefault(3)) ProgressIndicatorDefaults.circularIndeterminateTrackColor else colorOf(trackColor),
            if (defaults.isDefault(4)) ProgressIndicatorDefaults.CircularIndeterminateStrokeCap
            else listOf(StrokeCap.Butt, StrokeCap.Round, StrokeCap.Square)[strokeCap],
        )
    }
}

/** The theme's colour scheme as a local of its own, read from the material theme in force. */
object ColorSchemeForms {
    @JvmField
    val LocalColorScheme: ProvidableCompositionLocal<ColorScheme> =
        compositionLocalWithComputedDefaultOf { MaterialTheme.LocalMaterialTheme.currentValue.colorScheme }
}

/** The theme's typography as a local of its own, read from the material theme in force. */
object TypographyForms {
    @JvmField
    val LocalTypography: ProvidableCompositionLocal<Typography> =
        compositionLocalWithComputedDefaultOf { MaterialTheme.LocalMaterialTheme.currentValue.typography }
}

object MenuForms {
    /** A menu item whose text is the composable [text]; mask bits: modifier 2, leading icon 3, trailing icon 4, enabled 5. */
    @JvmStatic
    fun DropdownMenuItem(text: Any?, onClick: Function0<*>, modifier: Modifier?, leadingIcon: Any?,
        enabled: Boolean, colors: MenuItemColors?, contentPadding: Any?, composer: Composer, changed: Int,
        defaults: Int) = composer.call {
        // Colours and content padding are ignored and the trailing icon always stays empty here,
        // unlike the library's menu item.
        DropdownMenuItem(slot(text)!!, onClick as () -> Unit,
            if (defaults.isDefault(2)) Modifier else modifier ?: Modifier,
            if (defaults.isDefault(3)) null else slot(leadingIcon),
            enabled = if (defaults.isDefault(5)) true else enabled)
    }
}
