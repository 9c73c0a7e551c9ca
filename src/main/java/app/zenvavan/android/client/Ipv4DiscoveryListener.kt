/*
 * Looks up the first IPv4 address announced by network service discovery and signals a waiting
 * thread through the latch. Each discovered service is resolved, and the first resolved
 * Inet4Address is stored in found before the latch is counted down. If discovery fails to start,
 * the latch is also released with found still null, so a waiter tells failure from success by
 * checking found.
 */
package app.zenvavan.android.client

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

@Suppress("DEPRECATION")
// NsdManager's resolve listener has two callbacks, so an anonymous object implements it rather than a lambda.
class Ipv4DiscoveryListener(
    val nsd: NsdManager,
    val found: Ref.ObjectRef<String?>,
    val latch: CountDownLatch,
) : NsdManager.DiscoveryListener {
    override fun onDiscoveryStarted(type: String) {}

    override fun onServiceFound(info: NsdServiceInfo) {
        nsd.resolveService(info, object : NsdManager.ResolveListener {
            override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {}

            override fun onServiceResolved(resolved: NsdServiceInfo) {
                val host = resolved.host
                // IPv6 hosts and any resolution after the first IPv4 one are ignored, so found
                // keeps the earliest IPv4 address.
                if (host is java.net.Inet4Address && found.element == null) {
                    found.element = host.hostAddress
                    latch.countDown()
                }
            }
        })
    }

    override fun onServiceLost(info: NsdServiceInfo) {}
    override fun onDiscoveryStopped(type: String) {}
    override fun onStartDiscoveryFailed(type: String, errorCode: Int) { latch.countDown() }
    override fun onStopDiscoveryFailed(type: String, errorCode: Int) {}
}
