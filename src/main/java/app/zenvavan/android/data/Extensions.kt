/*
 * Extension functions for the client: fetching the plan list, cycling the call audio route, small
 * Compose state helpers, opening the message database with a one-time migration, and the reconnect
 * loop for the link. ClientLink.run loops while running. Without a pairing key it waits a minute.
 * Otherwise it tries each saved host, and if none connects and no hold-off is set, it browses
 * "_zenvavan._tcp" over mDNS for up to four seconds and tries the address found. The pause after a
 * round depends on holdOffMs, on success, or on the count of consecutive failed rounds.
 */
package app.zenvavan.android.data

import android.database.sqlite.SQLiteDatabase
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.telecom.CallAudioState
import androidx.compose.runtime.mutableStateOf
import app.zenvavan.android.Prefs
import app.zenvavan.android.client.Client
import app.zenvavan.android.client.ClientConnection
import app.zenvavan.android.client.ClientLink
import app.zenvavan.android.client.ClientService
import app.zenvavan.android.client.ClientStore
import app.zenvavan.android.client.ClientSync.Progress
import app.zenvavan.android.client.Route.EditContact
import app.zenvavan.protocol.Secure
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Account endpoints; HTTP goes through [Prefs.call]. */
 fun Prefs.plans(): List<Plan> {
    // Plans keep array order; a missing id, name or duration_days throws and fails the whole list.
    val array = call("GET", "plans").getJSONArray("plans")
    return (0 until array.length()).map {
        val plan = array.getJSONObject(it)
        Plan(
            plan.getInt("id"),
            plan.getString("name"),
            plan.optString("description").takeIf(String::isNotEmpty)?.takeIf { text -> text != "null" },
            plan.optLong("price"),
            plan.getInt("duration_days"),
            plan.optBoolean("trial"),
            plan.optBoolean("available", true),
            plan.optLong("list_price", plan.optLong("price")),
            plan.optInt("discount_percent"),
        )
    }
}

/** Speaker goes back to earpiece; otherwise Bluetooth when offered and not in use, else speaker. */
fun ClientConnection.switchAudioRoute() {
    // A null audio state counts as earpiece. Example: earpiece with Bluetooth in the mask goes to
    // Bluetooth, the next call goes to speaker, and the one after goes back to wired or earpiece.
    val route = when {
        (callAudioState?.route ?: CallAudioState.ROUTE_EARPIECE) == CallAudioState.ROUTE_SPEAKER ->
            CallAudioState.ROUTE_WIRED_OR_EARPIECE
        (callAudioState?.route ?: CallAudioState.ROUTE_EARPIECE) != CallAudioState.ROUTE_BLUETOOTH &&
            ((callAudioState?.supportedRouteMask ?: 0) and CallAudioState.ROUTE_BLUETOOTH) != 0 ->
            CallAudioState.ROUTE_BLUETOOTH
        else -> CallAudioState.ROUTE_SPEAKER
    }
    setAudioRoute(route)
}

fun EditContact.nameState() = mutableStateOf(name)

fun integerState(value: Int?) = mutableStateOf(value)

/**
 * Float division, so a textTotal of zero gives NaN or Infinity and not an exception.
 */
fun Progress.textFraction(): Float = texts.toFloat() / textTotal

fun ClientService.wakeLink() {
    // Does nothing when there is no link.
    link?.wake()
}

fun ClientStore.openDatabase(): SQLiteDatabase {
    val database = helper.writableDatabase
    // one-time migration: messages stored before unread tracking count as read
    if (!meta.getBoolean("unread_v2", false)) {
        database.execSQL("UPDATE messages SET read = 1")
        meta.edit().putBoolean("unread_v2", true).apply()
    }
    return database
}

/** Tries the saved hosts, then looks for the bridge by mDNS, and backs off between rounds. */
fun ClientLink.run() {
    var failures = 0
    while (running) {
        // Read again on every round, so a new pairing is picked up by the running loop.
        val key = prefs.pairingKey?.let { Secure.pairingKeyBytes(it) }
        if (key == null) {
            pause(60_000L)
            continue
        }
        val hosts = prefs.hosts
        var connected = false
        for (host in hosts) {
            // A hold-off set while hosts are being tried stops the remaining hosts from being
            // tried.
            if (!running || holdOffMs > 0L) break
            if (session(host, key)) {
                connected = true
                break
            }
        }
        if (!connected && running && holdOffMs == 0L) {
            val context = net.context
            val nsd = context.getSystemService(NsdManager::class.java)
            val bridge: String? = if (nsd == null) null else {
                // The multicast lock lets Wi-Fi deliver mDNS packets; it is not reference-counted,
                // so the single release undoes the acquire.
                val lock = context.getSystemService(WifiManager::class.java)!!
                    .createMulticastLock("zenvavan-client")
                lock.setReferenceCounted(false)
                lock.acquire()
                // Released by the first resolved service or by a failed discovery start; otherwise
                // the wait times out and found stays null.
                val latch = CountDownLatch(1)
                var found: String? = null
                val listener = object : NsdManager.DiscoveryListener {
                    override fun onServiceFound(info: NsdServiceInfo) {
                        nsd.resolveService(info, object : NsdManager.ResolveListener {
                            override fun onServiceResolved(resolved: NsdServiceInfo) {
                                // The bare address, as session() takes it; the port comes from the prefs.
                                found = resolved.host?.hostAddress
                                latch.countDown()
                            }

                            override fun onResolveFailed(failed: NsdServiceInfo, errorCode: Int) {}
                        })
                    }

                    override fun onServiceLost(info: NsdServiceInfo) {}
                    override fun onDiscoveryStarted(serviceType: String) {}
                    override fun onDiscoveryStopped(serviceType: String) {}
                    override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                        latch.countDown()
                    }

                    override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
                }
                try {
                    nsd.discoverServices("_zenvavan._tcp", NsdManager.PROTOCOL_DNS_SD, listener)
                    // The await result is ignored; on a timeout, found is simply still null.
                    latch.await(4000L, TimeUnit.MILLISECONDS)
                } catch (e: Exception) {
                    Client.log("mDNS failed: ${e.message}")
                } finally {
                    runCatching { nsd.stopServiceDiscovery(listener) }
                    lock.release()
                }
                found
            }
            // An address already among the saved hosts was tried this round, so it is not tried
            // again.
            if (bridge != null && bridge !in hosts) {
                Client.log("found the bridge by mDNS at $bridge")
                if (session(bridge, key)) connected = true
            }
        }
        if (!running) break
        // failures counts consecutive rounds without a connection.
        failures = if (connected) 0 else failures + 1
        // Example: after a third failed round the wait is 3000 ms, and from the fifth on it is
        // 5000 ms; a connected round waits 500 ms, and a hold-off replaces both.
        pause(
            if (holdOffMs > 0L) holdOffMs
            else if (connected) 500L
            else minOf(failures * 1000L, 5000L)
        )
    }
}
