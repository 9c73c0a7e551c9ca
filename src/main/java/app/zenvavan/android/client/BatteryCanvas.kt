package app.zenvavan.android.client

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke


/** The canvas half of the battery glyph: the shell stroke, the tip nub on
 *  its right, then a fill sized by the level, green while charging. */
class BatteryCanvas(
    private val level: Int,
    private val bodyStroke: Long,
    private val charging: Boolean,
) : Function1<DrawScope, Unit> {
    override fun invoke(scope: DrawScope) {
        // The body takes 88% of the width. The nub sits 2 px past it and is 8% wide.
        val body = Size(scope.size.width * 0.88f, scope.size.height)
        scope.drawRoundRect(
            Color(bodyStroke.toULong()),
            size = body,
            cornerRadius = CornerRadius(6f, 6f),
            style = Stroke(width = 3f),
        )
        scope.drawRoundRect(
            Color(bodyStroke.toULong()),
            topLeft = Offset(body.width + 2f, scope.size.height * 0.3f),
            size = Size(scope.size.width * 0.08f, scope.size.height * 0.4f),
            cornerRadius = CornerRadius(2f, 2f),
        )
        // A 5 px inset on each side matches topLeft (5, 5) and the height minus 10.
        val maxW: Float = body.width - 10f
        // level.coerceIn(0, 100) / 100 scales maxW. For example, width 100 and level 50 give
        // maxW 78 and a fill of 39.
        scope.drawRoundRect(
            // charging green
            if (charging) Color(0xFF34C759) else Color(bodyStroke.toULong()),
            topLeft = Offset(5f, 5f),
            size = Size(level.coerceIn(0, 100) / 100f * maxW, scope.size.height - 10f),
            cornerRadius = CornerRadius(3f, 3f),
        )
    }
}
