/*
 * Wraps content in a Box laid out on the given modifier and, after each global positioning pass,
 * sets bubbleMenu to whether the box is taller than 180 pixels.
 */
package app.zenvavan.android.client

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned

class ReactionBoxContent(
    private val subject: Modifier,
    private val bubbleMenu: MutableState<Boolean?>,
    private val content: @Composable () -> Unit,
) {
    @Composable
    fun Content() {
        Box(
            modifier =
                subject.onGloballyPositioned(
                    remember {
                        { c: LayoutCoordinates ->
                            bubbleMenu.value = (c.size.height > 180)
                        }
                    },
                ),
            contentAlignment = Alignment.TopStart,
            propagateMinConstraints = true,
        ) {
            content()
        }
    }
}
