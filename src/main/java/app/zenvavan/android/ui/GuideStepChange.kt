/*
 * Changes the step held in state when called, subtracting one for classId 0 and adding one for any
 * other classId.
 */
package app.zenvavan.android.ui

import androidx.compose.runtime.MutableIntState

class GuideStepChange(
    private val state: MutableIntState,
    private val classId: Int,
) : () -> Unit {
    override fun invoke() {
        when (classId) {
            0 -> state.intValue -= 1
            else -> state.intValue = state.intValue + 1
        }
    }
}
