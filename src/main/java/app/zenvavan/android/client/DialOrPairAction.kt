package app.zenvavan.android.client

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import app.zenvavan.android.R
import app.zenvavan.android.SecondPhone

class DialOrPairAction(
    private val context: Context,
    private val numberState: MutableState<Any?>,
    private val secondState: MutableState<Any?>,
    private val classId: Int
) : () -> Unit {
    override fun invoke() {
        when (classId) {
            // Dials the number; the first SIM's slot is only passed on when there are several SIMs
            0 -> if (Client.dial(numberState.value as String, secondState.value as Int? ?: Client.sims.firstOrNull()?.slot.takeIf { Client.sims.size > 1 })) {
                // The number is cleared only after a successful dial, so a failed attempt keeps it
                // for a retry.
                numberState.value = ""
            } else {
                Toast.makeText(context, R.string.client_dial_failed, Toast.LENGTH_SHORT).show()
            }
            // Offers pairing with the entered code and closes the dialog
            else -> {
                // Pairing needs an Activity and is skipped for any other context, but the number
                // and dialog flag are still reset.
                val activity = context as? Activity
                if (activity != null) {
                    SecondPhone.offerPairing(activity, numberState.value as String)
                }
                numberState.value = ""
                // secondState holds an Int slot in the dial variant and a Boolean here.
                secondState.value = false
            }
        }
    }
}
