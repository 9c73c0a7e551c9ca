/*
 * Switches the client on or off by kind. Kind 0 saves disabled, stops PhoneKey and clears the
 * lost-alert state along with its notification. Any other kind saves enabled and starts PhoneKey.
 * Both end with Client.changed.
 */
package app.zenvavan.android.client

import android.app.NotificationManager
import android.content.Context


internal class ClientSettingsServiceToggle(private val flow: ClientPrefs, private val context: Context, private val kind: Int) : () -> Unit {
        override operator fun invoke(): Unit = when (kind) {
            0 -> { flow.setEnabled(false); PhoneKey.stop(context); Client.main.removeCallbacks(PhoneKey.lost); PhoneKey.everConnected = false; if (PhoneKey.lostAlerted) { Client.app.getSystemService(NotificationManager::class.java)!!.cancel(51) }; PhoneKey.lostAlerted = false; Client.changed() }
            else -> { flow.setEnabled(true); PhoneKey.start(context); Client.changed() }
        }
    }
