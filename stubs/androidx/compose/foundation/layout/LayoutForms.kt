// Stands for foundation-layout's modifiers and measure policies under the JVM names and compiled call forms that the compiled bodies use.
package androidx.compose.foundation.layout

import androidx.compose.runtime.Composer
import androidx.compose.runtime.call
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.dp

/**
 * Padding and Spacer sit under OffsetKt here, whereas foundation-layout keeps them in PaddingKt
 * and SpacerKt.
 */
typealias OffsetKt = PaddingForms
typealias SizeKt = SizeForms
typealias ColumnKt = ColumnForms
typealias RowKt = RowForms
typealias BoxKt = BoxForms

/** Padding values of bottom [bottom] and the other sides by [defaults] (start 0, top 1, end 2): unset sides are 0. */
fun `PaddingValues_a9UjIt4$default`(start: Float, bottom: Float, defaults: Int): PaddingValues =
    PaddingValues(
        start = if (defaults and 1 != 0) 0.dp else start.dp,
        top = 0.dp,
        end = 0.dp,
        bottom = bottom.dp,
    )

object PaddingForms {
    @JvmStatic
    fun Spacer(composer: Composer, modifier: Modifier) = composer.call { Spacer(modifier) }

    @JvmStatic
    fun padding_3ABfNKs(modifier: Modifier, all: Float) = modifier.padding(all.dp)

    @JvmStatic
    fun padding_VpY3zN4(modifier: Modifier, horizontal: Float, vertical: Float) =
        modifier.padding(horizontal.dp, vertical.dp)

    /** Sides whose bit is set in [defaults] (horizontal 0, vertical 1) take 0. */
    @JvmStatic
    fun `padding_VpY3zN4$default`(modifier: Modifier, horizontal: Float, vertical: Float, defaults: Int) =
        modifier.padding(if (defaults and 1 != 0) 0.dp else horizontal.dp, if (defaults and 2 != 0) 0.dp else vertical.dp)

    @JvmStatic
    fun padding_qDBjuR0(modifier: Modifier, start: Float, top: Float, end: Float, bottom: Float) =
        modifier.padding(start.dp, top.dp, end.dp, bottom.dp)

    /** Sides whose bit is set in [defaults] (start 0, top 1, end 2, bottom 3) take 0. */
    @JvmStatic
    fun `padding_qDBjuR0$default`(modifier: Modifier, start: Float, top: Float, end: Float, bottom: Float,
        defaults: Int) = modifier.padding(
        if (defaults and 1 != 0) 0.dp else start.dp,
        if (defaults and 2 != 0) 0.dp else top.dp,
        if (defaults and 4 != 0) 0.dp else end.dp,
        if (defaults and 8 != 0) 0.dp else bottom.dp,
    )
}

object SizeForms {
    @JvmField
    val FillWholeMaxWidth: Modifier = Modifier.fillMaxWidth()

    @JvmStatic
    fun size_3ABfNKs(modifier: Modifier, size: Float) = modifier.size(size.dp)

    @JvmStatic
    fun width_3ABfNKs(width: Float) = Modifier.width(width.dp)

    @JvmStatic
    fun width_3ABfNKs(modifier: Modifier, width: Float) = modifier.width(width.dp)

    @JvmStatic
    fun height_3ABfNKs(modifier: Modifier, height: Float) = modifier.height(height.dp)
}

object ColumnForms {
    @JvmStatic
    fun columnMeasurePolicy(verticalArrangement: Arrangement.Vertical, horizontalAlignment: Alignment.Horizontal,
        composer: Composer, changed: Int): MeasurePolicy =
        composer.call { androidx.compose.foundation.layout.columnMeasurePolicy(verticalArrangement, horizontalAlignment) }
}

object RowForms {
    @JvmStatic
    fun rowMeasurePolicy(horizontalArrangement: Arrangement.Horizontal, verticalAlignment: Alignment.Vertical,
        composer: Composer, changed: Int): MeasurePolicy =
        composer.call { androidx.compose.foundation.layout.rowMeasurePolicy(horizontalArrangement, verticalAlignment) }
}

object BoxForms {
    @JvmStatic
    fun maybeCachedBoxMeasurePolicy(alignment: Alignment, propagateMinConstraints: Boolean): MeasurePolicy =
        androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy(alignment, propagateMinConstraints)
}
