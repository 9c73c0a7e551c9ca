/*
 * One network callback serves two owners, chosen by classId: 0 treats outer as a ClientNet and any
 * other value as a BridgeService. For a ClientNet it records the available Wi-Fi network and calls
 * onWifiBack each time one comes up. For a BridgeService it stamps lastNetworkChange with the
 * elapsed-realtime clock, logs the event and refreshes network names.
 */
package app.zenvavan.android.client

import android.net.ConnectivityManager
import android.net.Network
import android.os.SystemClock
import app.zenvavan.android.BridgeService
import app.zenvavan.android.ServiceSteps
import java.util.concurrent.TimeUnit

class WifiCallback(
    val classId: Int,
    val outer: Any,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        when (classId) {
            0 -> {
                (outer as ClientNet).wifi = network
                Client.log("Wi-Fi up")
                (outer as ClientNet).onWifiBack()
            }
            else -> {
                (outer as BridgeService).lastNetworkChange = SystemClock.elapsedRealtime()
                // Step 12 goes to the adb executor right away, and step 13 is scheduled on ticker
                // three seconds later.
                BridgeService.log("Wi-Fi connected"); (outer as BridgeService).adb.execute(ServiceSteps(outer, 12)); (outer as BridgeService).refreshNetworkNames(true); (outer as BridgeService).ticker.schedule(ServiceSteps(outer, 13), 3L, TimeUnit.SECONDS)
            }
        }
    }

    override fun onLost(network: Network) {
        when (classId) {
            0 -> {
                // wifi is cleared only when the lost network is the one recorded, so losing an
                // older network after a newer one came up keeps the newer one.
                if ((outer as ClientNet).wifi == network) (outer as ClientNet).wifi = null
                Client.log("Wi-Fi lost")
            }
            else -> {
                (outer as BridgeService).lastNetworkChange = SystemClock.elapsedRealtime()
                BridgeService.log("Wi-Fi lost"); (outer as BridgeService).refreshNetworkNames(true)
            }
        }
    }
}
