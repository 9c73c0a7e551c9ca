/*
 * A one-argument callback that reads simFor as a different type in each variant. Variant 0 stores
 * a string in a mutable state. Variant 1 records decoration box coordinates on a text field's
 * layout result. Variant 2 fills a matrix with the transform from the coordinates to their root.
 * Any other classId reads one element of a list by index. The first three variants return Unit,
 * and the last returns null.
 */
package app.zenvavan.android.client

import androidx.compose.foundation.text.LegacyTextFieldState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.findRootCoordinates

class RecentsCallback(
    private val classId: Int,
    val simFor: Any
) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?): Any? {
        when (classId) {
            0 -> {
                // The value must be a String; any other type fails the cast.
                val sim = value as String
                (simFor as MutableState<Any?>).value = sim
                return Unit
            }
            1 -> {
                val coordinates = value as LayoutCoordinates?
                val layoutResult = (simFor as LegacyTextFieldState).layoutResult
                // Before the text field has a layout result, the coordinates are dropped.
                if (layoutResult != null) {
                    layoutResult.decorationBoxCoordinates = coordinates
                }
                return Unit
            }
            2 -> {
                val matrix = value as Matrix
                val coordinates = simFor as LayoutCoordinates
                // For detached coordinates the matrix is left as the caller passed it.
                if (coordinates.isAttached) {
                    coordinates.findRootCoordinates().transformFrom(coordinates, matrix)
                }
                return Unit
            }
            else -> {
                (simFor as ArrayList<*>)[(value as Number).toInt()]
                return null
            }
        }
    }
}
