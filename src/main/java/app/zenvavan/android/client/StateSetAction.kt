/*
 * No-argument actions on one MutableState chosen by classId. Most ids write a fixed true, false or
 * null and return Unit. Ids 18 and 19 only read the state back as a Boolean. Id 24 clears the
 * stored log. Ids above 28, or below 0, flip a Boolean. Callers that need the current value must
 * use 18 or 19, because every writer returns Unit.
 */
package app.zenvavan.android.client

import androidx.compose.runtime.MutableState

import kotlin.collections.emptyList

class StateSetAction(private val state: MutableState<Any?>,
                        private val classId: Int) : () -> Any? {
    override fun invoke(): Any? {
        when (classId) {
            // Ids 0, 1, 3, 9, 10, 12, 16, 26, 27 and 28 all set true.
            0 -> {
                state.value = true
                return Unit
            }

            1 -> {
                state.value = true
                return Unit
            }

            2 -> {
                // Ids 2, 4, 5, 6, 11, 14, 15, 20 to 23 and 25 all set false.
                state.value = false
                return Unit
            }

            3 -> {
                state.value = true
                return Unit
            }

            4 -> {
                state.value = false
                return Unit
            }

            5 -> {
                state.value = false
                return Unit
            }

            6 -> {
                state.value = false
                return Unit
            }

            7 -> {
                // Ids 7, 8, 13 and 17 write null, so the state they hold must accept null.
                state.value = null
                return Unit
            }

            8 -> {
                state.value = null
                return Unit
            }

            9 -> {
                state.value = true
                return Unit
            }

            10 -> {
                state.value = true
                return Unit
            }

            11 -> {
                state.value = false
                return Unit
            }

            12 -> {
                state.value = true
                return Unit
            }

            13 -> {
                state.value = null
                return Unit
            }

            14 -> {
                state.value = false
                return Unit
            }

            15 -> {
                state.value = false
                return Unit
            }

            16 -> {
                state.value = true
                return Unit
            }

            17 -> {
                state.value = null
                return Unit
            }

            18 -> {
                // Returns the Boolean itself rather than Unit. A null or non-Boolean value throws
                // at this cast.
                return state.value as Boolean
            }

            19 -> {
                return state.value as Boolean
            }

            20 -> {
                state.value = false
                return Unit
            }

            21 -> {
                state.value = false
                return Unit
            }

            22 -> {
                state.value = false
                return Unit
            }

            23 -> {
                state.value = false
                return Unit
            }

            24 -> {
                // Clear the stored log and the shown lines
                synchronized(Client) {
                    Client.lines.clear()
                    Client.saveLog()
                }
                // The visible list is reset outside the lock; only the stored lines were changed
                // inside it.
                state.value = emptyList<Any?>()
                return Unit
            }

            25 -> {
                state.value = false
                return Unit
            }

            26 -> {
                state.value = true
                return Unit
            }

            27 -> {
                state.value = true
                return Unit
            }

            28 -> {
                state.value = true
                return Unit
            }

            else -> {
                // Toggle: true becomes false and false becomes true. A null in this state, such as
                // one written by ids 7, 8, 13 or 17, throws at the cast.
                state.value = !(state.value as Boolean)
                return Unit
            }
        }
    }
}
