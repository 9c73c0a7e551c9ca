/*
 * Wraps a boolean toggle as a no-argument action; every classId branch does the same thing.
 */
package app.zenvavan.android.client

/** Inverts the captured value and hands it to onChanged. */
class ToggleAction(
    private val onChanged: (Boolean) -> Unit,
    private val current: Boolean,
    private val classId: Int,
) : Function0<Unit> {
    /**
     * current is fixed when the action is built, so every call sends the same value: false always
     * gives true.
     */
    override fun invoke() {
        when (classId) {
            0 -> {
                val b: Boolean = !current
                onChanged(b)
            }
            1 -> {
                val b: Boolean = !current
                onChanged(b)
            }
            else -> {
                val b: Boolean = !current
                onChanged(b)
            }
        }
    }
}
