/*
 * Click action that hides the keypad and puts text into the number field. Variant 0 filters the
 * text first. Any other classId copies the text unchanged, even when it is empty.
 */
package app.zenvavan.android.client

import androidx.compose.runtime.MutableState

class DialTextUpdate(
    val text: String,
    val keypadVisibleState: MutableState<Boolean>,
    val numberState: MutableState<String>,
    private val classId: Int
) : () -> Unit {
    override fun invoke() {
        when (classId) {
            0 -> {
                keypadVisibleState.value = false
                // Keeps digits, '*' and '#', and a '+' only at the start
                val sanitised =
                    buildString {
                        for (ch in text) when {
                            // Any Unicode digit is turned into its 0–9 value, so other digit
                            // scripts come out as ASCII digits.
                            ch.isDigit() -> append(ch.digitToInt())
                            ch == '*' || ch == '#' -> append(ch)
                            // A '+' is kept only when nothing has been appended yet, so "+1+2"
                            // becomes "+12".
                            ch == '+' && isEmpty() -> append(ch)
                        }
                    }
                // If nothing survives the filter, the field keeps its old value.
                if (sanitised.isNotEmpty()) numberState.value = sanitised
            }
            else -> {
                keypadVisibleState.value = false
                numberState.value = text
            }
        }
    }
}
