/*
 * Writes a settings control's new value into flow.block under the key chosen by kind, then calls
 * Client.changed.
 */
package app.zenvavan.android.client

import android.app.NotificationManager


internal class ClientSettingsChangeHandler(

    private val flow: ClientPrefs,

    private val kind: Int,

) : (Any?) -> Unit {
    override operator fun invoke(value: Any?): Unit = when (kind) {
        0 -> {
            val v = value as Boolean
            flow.block.edit().putBoolean("hide_texts", v).apply()
            Client.changed()
        }
        1 -> {
            val v = value as Int
            // The value is a position in Client.sims, and that SIM's slot is what gets stored, so
            // position 1 whose SIM has slot 2 stores 2.
            flow.block.edit().putInt("preferred_sim", Client.sims[v].slot).apply()
            Client.changed()
        }
        2 -> {
            val v = value as Boolean
            flow.block.edit().putBoolean("alert_lost", v).apply()
            // Switching the alert off also removes the pending PhoneKey.lost callback and resets
            // both lost-alert flags.
            if (!v) {
                Client.main.removeCallbacks(PhoneKey.lost)
                PhoneKey.everConnected = false
                if (PhoneKey.lostAlerted) {
                    Client.app.getSystemService(NotificationManager::class.java)!!.cancel(51)
                }
                PhoneKey.lostAlerted = false
            }
            Client.changed()
        }
        else -> {
            val v = value as Boolean
            flow.block.edit().putBoolean("alert_battery", v).apply()
            Client.changed()
        }
    }
}
