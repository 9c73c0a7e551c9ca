/*
 * Places a call to the stored number through PhoneKey.placeCall and writes the error string passed
 * to its callback into the shared state.
 */
package app.zenvavan.android.client

import android.content.Context
import androidx.compose.runtime.MutableState

class PlaceCallAction(
    private val context: Context,
    private val number: String,
    private val state: MutableState<String?>,
    private val variant: Int
) : Function0<Unit> {
    override operator fun invoke() {
        when (variant) {
            0 -> PhoneKey.placeCall(context, number) { error: String? -> state.value = error }
            else -> PhoneKey.placeCall(context, number) { error: String? -> state.value = error }
        }
    }
}
