package app.zenvavan.android.client

import android.net.ConnectivityManager
import android.net.Network
import android.os.SystemClock
import java.util.concurrent.TimeUnit

class ClientNetCallback1(
    val classId: Int,
    val outer: Any,
) : ConnectivityManager.NetworkCallback() {
    /**
     * classId 0 expects a ClientNet as outer. Any other value expects a BridgeService.
     */
    override fun onAvailable(network: Network) {
        when (classId) {
            0 -> {
                (outer as ClientNet).wifi = network
                // The network is stored before onWifiBack runs, so the callback already sees it.
                Client.log("Wi-Fi up")
                (outer as ClientNet).onWifiBack()
            }
            // Interim, until BridgeService is in the build: its branch is the bridge's.
            else -> throw IllegalStateException("bridge network callback")
        }
    }

    override fun onLost(network: Network) {
        when (classId) {
            0 -> {
                // The field is cleared only when the lost network is the one held. Losing an older
                // network after a newer one came up leaves the newer one in place.
                if ((outer as ClientNet).wifi == network) (outer as ClientNet).wifi = null
                Client.log("Wi-Fi lost")
            }
            // Interim, until BridgeService is in the build: its branch is the bridge's.
            else -> throw IllegalStateException("bridge network callback")
        }
    }
}
