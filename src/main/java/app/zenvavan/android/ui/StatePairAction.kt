/*
 * Updates two Compose states in one call, for use as a click handler; variant picks which values
 * are written.
 */
package app.zenvavan.android.ui

import androidx.compose.runtime.MutableState
import app.zenvavan.android.client.ClientCallActivity

/** Sets a visibility state and a companion value state, depending on the variant. */
class StatePairAction(
    @JvmField val visibleState: MutableState<Any?>,
    @JvmField val valueState: MutableState<Any?>,
    @JvmField val variant: Int,
) : () -> Unit {

    override fun invoke() {
        when (variant) {
            0 -> {
                // Variant 0 hides and resets the value to an empty string.
                visibleState.value = false
                valueState.value = ""
            }
            1 -> {
                // Makes sure ClientCallActivity is initialised.
                ClientCallActivity.classInit
                // Variant 1 shows and resets the value, so the shown item starts empty.
                visibleState.value = true
                valueState.value = ""
            }
            2 -> {
                // From variant 2 on, the value state is set to the Boolean true rather than a
                // string, so readers of it must handle both types.
                visibleState.value = false
                valueState.value = true
            }
            else -> {
                visibleState.value = false
                valueState.value = true
            }
        }
    }
}
