package app.zenvavan.android.ui

import androidx.compose.runtime.mutableIntStateOf

/**
 * With classId 0 creates the step state, clamped to 0..3; otherwise returns the progress of [value] as a fraction.
 */
class GuideStepFactory(
    private val value: Int,
    private val classId: Int,
) : () -> Any? {
    /**
     * Step 3 gives (3 + 1) / 4f = 1. The 4f keeps this float division, so fractions are not
     * truncated.
     */
    override fun invoke(): Any? = when (classId) {
        // The clamp applies only when the state is created. Later changes in GuideStepChange are
        // not bounded by it.
        0 -> mutableIntStateOf(value.coerceIn(0, 3))
        else -> (value + 1) / 4f
    }
}
