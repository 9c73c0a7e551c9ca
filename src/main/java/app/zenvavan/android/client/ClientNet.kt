/*
 * Holds the connectivity service and the current Wi-Fi network, which a WifiCallback keeps up to
 * date and then reports through onWifiBack.
 */
package app.zenvavan.android.client

import android.net.ConnectivityManager
import android.net.Network

class ClientNet(val context: ClientService, val onWifiBack: () -> Unit) {

    val cm = context.getSystemService(ConnectivityManager::class.java)!!

    @Volatile
    var wifi: Network? = null

    val callback = WifiCallback(0, this)
}
