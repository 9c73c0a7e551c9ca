// Stands for the unboxing that the compiled bodies' value-class arguments went through (colours and text units as raw longs).
package androidx.compose.ui.graphics

import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/** A colour argument: a [Color], or its packed long. */
internal fun colorOf(raw: Any?): Color = when (raw) {
    is Color -> raw
    is Long -> Color(raw.toULong())
    else -> Color.Unspecified
}

/** A text-unit argument: a [TextUnit], or its packed long (0 is unspecified). */
internal fun textUnitOf(raw: Any?): TextUnit = when (raw) {
    is TextUnit -> raw
    // The unit type sits above the float's 32 bits: 1 is sp, 2 is em.
    is Long -> when (raw ushr 32 and 0xff) {
        1L -> Float.fromBits(raw.toInt()).sp
        2L -> Float.fromBits(raw.toInt()).em
        else -> TextUnit.Unspecified
    }
    else -> TextUnit.Unspecified
}
