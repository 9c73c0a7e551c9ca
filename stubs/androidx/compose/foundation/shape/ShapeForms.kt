// Stands for foundation's shapes under the JVM names that the compiled bodies use.
package androidx.compose.foundation.shape

import androidx.compose.ui.unit.dp

typealias RoundedCornerShapeKt = ShapeForms

object ShapeForms {
    @JvmStatic
    fun RoundedCornerShape_0680j_4(size: Float) = RoundedCornerShape(size.dp)

    @JvmField
    val CircleShape = androidx.compose.foundation.shape.CircleShape
}
