/*
 * Handles NSD service registration callbacks by writing the advertised service name, or the
 * failure code, to the bridge log. Unregistration results, successful or failed, are ignored.
 */
package app.zenvavan.android

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

class NsdRegistrationLog : NsdManager.RegistrationListener {
    override fun onServiceRegistered(serviceInfo: NsdServiceInfo) = BridgeService.log("Advertised as ${serviceInfo.serviceName}")

    override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) = BridgeService.log("mDNS registration failed: $errorCode")

    override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {}
    override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {}
}
