/*
 * Finds the phone's IPv4 LAN addresses. lanInterfaces keeps interfaces that are up, not loopback
 * and whose names match no SKIP prefix. lanAddresses collects their IPv4 host strings and returns
 * an empty list on any failure.
 */
@file:JvmName("Pairing")

package app.zenvavan.android.ui

import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketException

/** Interface name prefixes that are virtual or cellular and never the user's LAN. */
@JvmField
val SKIP = listOf(
    "tun", "rmnet", "rev_rmnet", "ccmni", "ccinet", "seth", "wwan", "v4-", "clat", "ipsec", "ppp",
    "dummy", "p2p",
)

/** IPv4 addresses the phone has on its LAN interfaces; empty when they can't be read. */
fun lanAddresses(): List<String> =
    runCatching {
        // An interface with several IPv4 addresses adds all of them; IPv6 addresses are dropped.
        lanInterfaces()
            .flatMap { it.inetAddresses.toList() }
            .filterIsInstance<Inet4Address>()
            .mapNotNull { it.hostAddress }
    }.getOrDefault(emptyList())

/** Network interfaces that are up, not loopback and not named with a [SKIP] prefix. */
@Throws(SocketException::class)
fun lanInterfaces(): ArrayList<NetworkInterface> {
    // Matching is by prefix, so names such as rmnet_data0 are excluded too.
    return NetworkInterface.getNetworkInterfaces().toList().filterTo(ArrayList()) { iface ->
        iface.isUp && !iface.isLoopback && SKIP.none { s -> iface.name.startsWith(s) }
    }
}
