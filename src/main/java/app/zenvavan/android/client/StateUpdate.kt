/*
 * One-argument handlers keyed by classId that cast the passed value and then write or use a
 * MutableState. They set a Tab, LayoutCoordinates or text, call a function kept in the state, send
 * keypad digits, store a SIM slot and clamp typed input. Ids 1 and 8 return a computed value, and
 * the other ids return Unit. Ids 9 to 19, and any id above 24, fall through to the plain string
 * write.
 */
package app.zenvavan.android.client

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

import kotlin.text.take

class StateUpdate(private val state: MutableState<Any?>,
                        private val classId: Int) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        return when (classId) {
            0 -> {
                val it = value as Int
                // The Int indexes Tab.entries; an index outside the entries throws
                // IndexOutOfBoundsException.
                state.value = Tab.entries[it]
                Unit
            }

            1 -> {
                // The state holds a Float mapper. Its result goes back to the caller and is not
                // stored.
                val it = value as Float
                (state.value as (Float) -> Float).invoke(it)
            }

            2 -> {
                val p = value as Offset
                (state.value as (Offset) -> Unit).invoke(p)
                Unit
            }

            3 -> {
                val coordinates = value as LayoutCoordinates
                state.value = coordinates
                Unit
            }

            4 -> {
                val coordinates = value as LayoutCoordinates
                state.value = coordinates
                Unit
            }

            5 -> {
                val coordinates = value as LayoutCoordinates
                state.value = coordinates
                Unit
            }

            6 -> {
                val it = value as Char
                // Appends the key to the typed text, so "12" plus '3' gives "123". Only that one
                // digit is sent, and only when Client.link is not null.
                state.value = state.value as String + it
                Client.link?.send("dtmf", "digits" to it.toString())
                Unit
            }

            7 -> {
                val it = value as Int
                // The Int indexes Client.sims, and the chosen entry's slot is stored rather than
                // the index.
                state.value = (Client.sims[it] as Client.Sim).slot
                // Remember the chosen SIM slot, -1 when none
                Client.prefs.block.edit()
                    .putInt("preferred_sim", state.value as Int? ?: -1).apply()
                Unit
            }

            8 -> {
                val it = value as ClientStore
                // Returns the name the passed store gives for the string in state; the state is
                // only read.
                it.nameFor(state.value as String)
            }

            20 -> {
                val it = value as Float
                // A null Transfer stays null. Otherwise it is replaced by a copy with the new
                // progress.
                state.value = (state.value as Transfer?)?.copy(progress = it)
                Unit
            }

            21 -> {
                val it = value as String
                state.value = it.trim()
                Unit
            }

            22 -> {
                val it = value as String
                // Keeps at most the first 14 characters, and shorter input stays whole.
                state.value = it.take(14)
                Unit
            }

            23 -> {
                val it = value as String
                // Non-digits are dropped before the cut, so "12a34567" becomes "123456".
                state.value = it.filter { ch -> ch.isDigit() }.take(6)
                Unit
            }

            24 -> {
                val it = value as String
                // Uppercases, keeps only letters and digits, then caps the result at 12, so "ab-cd
                // 12" becomes "ABCD12".
                state.value = it.uppercase().filter { ch -> ch.isLetterOrDigit() }.take(12)
                Unit
            }

            else -> {
                val it = value as String
                state.value = it
                Unit
            }
        }
    }
}
