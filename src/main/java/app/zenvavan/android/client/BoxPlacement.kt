/*
 * Places each child of a Box after measuring. For each index it pairs the placeable with the
 * measurable at the same position and passes both to placeInBox, together with the box size and
 * the policy's alignment.
 */
package app.zenvavan.android.client

import androidx.compose.foundation.layout.BoxMeasurePolicy
import androidx.compose.foundation.layout.placeInBox
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import kotlin.jvm.internal.Ref

class BoxPlacement(
    private val placeables: Array<Placeable?>,
    private val measurables: List<Any?>,
    private val scope: MeasureScope,
    private val maxWidth: Ref.IntRef,
    private val maxHeight: Ref.IntRef,
    private val measure: BoxMeasurePolicy
) : Function1<Placeable.PlacementScope, Unit> {
    override fun invoke(placementScope: Placeable.PlacementScope) {
        val placeables = this.placeables
        val measurables = this.measurables
        val maxWidth = this.maxWidth
        val maxHeight = this.maxHeight
        val scope = this.scope
        val measure = this.measure

        // The placeables and measurables must line up index for index, and every placeable must be
        // non-null, or the cast fails.
        for (i in placeables.indices) {
            val layoutDirection = scope.layoutDirection
            // The box size is read from the shared IntRefs when placement runs, so it uses the
            // values that measuring has already written into them.
            val measureWidth = maxWidth.element
            val measureHeight = maxHeight.element

            placeInBox(
                placementScope,
                placeables[i] as Placeable,
                measurables[i] as Measurable,
                layoutDirection,
                measureWidth,
                measureHeight,
                measure.alignment
            )
        }
    }
}
