/*
 * Handles a dial-pad key press, either by appending the key to a number state or by forwarding it
 * to a callback. The constructor used decides what target holds, and invoke casts target by
 * classId. The numberState constructor must therefore get classId 0 or 1, because any other value
 * treats the state as a callback.
 */
package app.zenvavan.android.client

import androidx.compose.runtime.MutableState

class KeypadKeyAction private constructor(
    private val classId: Int,
    /**
     * One of the dial-pad keys.
     * In the first variant '0' is entered as '+'.
     */
    private val key: Char,
    private val target: Any
) : () -> Unit {
    constructor(key: Char, numberState: MutableState<String>, classId: Int) : this(classId, key, numberState)

    /**
     * A callback target always uses variant 2.
     */
    constructor(onKey: (Char) -> Unit, key: Char) : this(2, key, onKey)

    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (classId) {
            0 -> {
                val numberState = target as MutableState<String>
                numberState.value = numberState.value + (if (key == '0') '+' else key)
            }
            1 -> {
                val numberState = target as MutableState<String>
                // Keys are appended as they are, with no length limit or filtering.
                numberState.value = numberState.value + key
            }
            // Hands the key to a callback
            else -> (target as (Char) -> Unit)(key)
        }
    }
}
