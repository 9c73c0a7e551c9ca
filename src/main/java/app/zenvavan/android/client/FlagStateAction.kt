package app.zenvavan.android.client

import androidx.compose.runtime.MutableState

/** Writes a constant flag, then calls onDone: `true` for class 0,
 *  `false` for every other class. */
class FlagStateAction(
    private val onDone: () -> Unit,
    private val state: MutableState<Boolean>,
    private val classId: Int,
) : Function0<Unit> {
    /**
     * State is written before onDone runs, so onDone sees the new value. Class 1 and unknown
     * classes both write false.
     */
    override fun invoke() {
        when (classId) {
            0 -> {
                state.value = true
                onDone()
            }
            1 -> {
                state.value = false
                onDone()
            }
            else -> {
                state.value = false
                onDone()
            }
        }
    }
}
