/*
 * Runs on the main looper after a pairing attempt: it clears the active flag and shows a long
 * toast saying whether pairing failed or which computer was paired.
 */
package app.zenvavan.android.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.AndroidPaint

import app.zenvavan.android.R

import kotlin.jvm.internal.Ref

// Reports the pairing result on the main thread.
class ComputerPairingResult(
    val paired: Ref.BooleanRef,
    val context: Context,
    val paint: AndroidPaint,
    val active: MutableState<Boolean>,
) : Runnable {
    override fun run() {
        val computerName = paint.internalColorFilter as String
        active.value = false
        // A failure takes priority over any name, and a success with an empty computer name uses
        // the unnamed message.
        val string = if (!paired.element) {
            context.getString(R.string.pairing_computer_failed)
        } else if (computerName.isEmpty()) {
            context.getString(R.string.pairing_computer_done_unnamed)
        } else {
            context.getString(R.string.pairing_computer_done, computerName)
        }
        Toast.makeText(context, string, Toast.LENGTH_LONG).show()
    }
}
