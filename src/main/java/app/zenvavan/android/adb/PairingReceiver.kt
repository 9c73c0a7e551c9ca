/*
 * Turns the reply from the code-entry notification into a pairing request. A usable code switches
 * the notification to a working status. It then starts BridgeService in the foreground with action
 * PAIR and the code under "code". Otherwise the prompt is posted again in retry mode.
 */
package app.zenvavan.android.adb

import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.zenvavan.android.BridgeService
import app.zenvavan.android.R

class PairingReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Keep only the digits of the typed code; ask again if none are left.
        val rawDirect = RemoteInput.getResultsFromIntent(intent)
            ?.getCharSequence("code")
            ?.toString()
            ?.filter { it.isDigit() }
            ?.takeIf { it.isNotEmpty() }

        val code = rawDirect ?: run {
            PairingNotifier.showCodeEntry(context, true)
            return
        }

        PairingNotifier.showStatus(context, R.string.adb_pairing_working, false)
        context.startForegroundService(
            Intent(context, BridgeService::class.java)
                .setAction("app.zenvavan.android.PAIR")
                .putExtra("code", code),
        )
    }
}
