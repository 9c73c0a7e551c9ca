/*
 * Runs one of several jobs, picked by classId. Value 3 posts the lost-link alert if the link is
 * still down, and 4 and 5 set Client.refused and notify. Any other value resets what the link
 * reported and decides what happens to the current call.
 */
package app.zenvavan.android.client

import android.telecom.DisconnectCause

import app.zenvavan.android.R

class ClientTask(private val classId: Int) : Runnable {
    override fun run() {
        if (classId == 3) {
            // The link is still down: the user is told.
            if (!Client.connected && Client.prefs.enabled && Client.prefs.paired &&
                Client.prefs.shared.getBoolean("alert_lost", true)
            ) {
                // lostAlerted stays true, so the lost path below schedules no further alert while
                // it holds.
                PhoneKey.lostAlerted = true
                PhoneKey.post(51,
                    Client.app.getString(R.string.client_alert_lost_title),
                    Client.app.getString(R.string.client_alert_lost_text, PhoneKey.peer()), true)
            }
            return
        }
        if (classId == 4) {
            Client.refused = "wrong_key"
            Client.changed()
            return
        }
        if (classId == 5) {
            Client.refused = "version"
            Client.changed()
            return
        }
        // The link is lost: what it reported is reset.
        ClientSync.progress = null
        ClientSync.findingPhone = false
        synchronized(ClientSync.phoneIds) {
            ClientSync.phoneIds.clear()
        }
        Client.battery = null; Client.signal = null
        val conn = Client.connection
        // A call in progress waits a minute for the link; any other call ends.
        if (conn != null && conn.state in Client.KEEP_ON_LOSS) {
            // The reconnecting guard keeps repeated loss reports from stacking giveUp timers.
            if (!Client.reconnecting) {
                Client.log("link lost during a call: waiting a minute for it")
                Client.reconnecting = true
                ClientAudio.stop()
                Client.main.postDelayed(Client.giveUp, 60_000)
            }
        } else if (conn != null) {
            Client.log("link lost during a call")
            conn.end(DisconnectCause(DisconnectCause.ERROR, "link lost"))
        }
        Client.dropSecond()
        // The lost-link alert goes out if the link is not back within ten seconds.
        if (PhoneKey.everConnected && !PhoneKey.lostAlerted && Client.prefs.shared.getBoolean("alert_lost", true)) {
            // Removing first leaves at most one pending alert.
            Client.main.removeCallbacks(PhoneKey.lost)
            Client.main.postDelayed(PhoneKey.lost, 10_000)
        }
        Client.service?.updateNotification()
        Client.changed()
    }
}
