package app.zenvavan.android.client

import android.content.Context
import app.zenvavan.protocol.SecureExternalSyntheticLambda0

class WidgetStateSave(
    private val level: Int,
    private val charging: Boolean,
) : Runnable {
    override fun run() {
        val prefs =
            Client.app.getSharedPreferences(
                "client_widget",
                Context.MODE_PRIVATE,
            )
        val peer =
            Client.prefs.peer
                ?: ""
        // A missing live reading becomes -1 when the charging argument is set; otherwise the value
        // saved under that key in client_widget is used.
        val battery = Client.battery ?: (if (charging) -1 else prefs.getInt("battery", -1))
        val signal = Client.signal ?: (if (charging) -1 else prefs.getInt("signal", -1))
        // per-SIM signals are only listed when there is more than one
        val sims = Client.simSignals.takeIf { it.size > 1 } ?: emptyList()
        // The fields follow a fixed order: a literal "1", the peer, the charging argument,
        // battery, Client.charging, signal, carrier, network, level, then the SIM entries.
        val state =
            listOf(
                "1",
                peer,
                if (charging) "1" else "0",
                battery.toString(),
                if (Client.charging) "1" else "0",
                signal.toString(),
                Client.carrier ?: "",
                Client.network ?: "",
                level.toString(),
                sims.joinToString("\u001e", transform = SecureExternalSyntheticLambda0(21)),
            ).joinToString("\u001f")
        PhoneKey.save(Client.app, state)
    }
}
