package app.zenvavan.android.client

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/** The canvas half of the signal bars: four ascending bars along the bottom,
 *  those below `level` drawn solid and the rest faded. */
class BarsCanvas(
    private val level: Int,
    private val fg: Long,
) : Function1<DrawScope, Unit> {
    override fun invoke(scope: DrawScope) {
        // Four bars spaced 1.2 slots apart span 3 × 1.2 + 1 = 4.6 slots, so the last bar ends at
        // the right edge.
        val slot: Float = scope.size.width / 4.6f
        for (i in 0 until 4) {
            // Heights are 40%, 60%, 80% and 100% of the canvas, each bar anchored to the bottom.
            val bar: Float = (0.2f * i + 0.4f) * scope.size.height
            // Bars with index ≥ level fade, so level 0 fades all of them and 4 or more fades none.
            scope.drawRoundRect(
                if (i >= level) Color(fg.toULong()).copy(alpha = 0.3f) else Color(fg.toULong()),
                topLeft = Offset(i * slot * 1.2f, scope.size.height - bar),
                size = Size(slot, bar),
                cornerRadius = CornerRadius(2f, 2f),
            )
        }
    }
}
