package app.zenvavan.android.adb

import android.Manifest
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.SystemClock
import android.provider.Settings
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * This phone's own adb daemon over Wireless debugging: the developer switches, pairing with it
 * and starting the engine through it.
 */
class WirelessAdb(private val context: Context) {
    private val prefs = context.getSharedPreferences("adb", Context.MODE_PRIVATE)

    private fun global(name: String) = Settings.Global.getInt(context.contentResolver, name, 0) == 1

    val developerOptionsOn: Boolean get() = global(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED)

    val usbDebuggingOn: Boolean get() = global(Settings.Global.ADB_ENABLED)

    val wirelessDebuggingOn: Boolean get() = global("adb_wifi_enabled")

    val onWifi: Boolean
        get() = context.getSystemService(ConnectivityManager::class.java)?.let { cm ->
            cm.getNetworkCapabilities(cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        } == true

    /** Paired once with this phone's Wireless debugging. */
    val paired: Boolean get() = prefs.getBoolean("paired", false)

    /** Whether this app may switch the debugging settings itself (granted over adb). */
    val canToggle: Boolean
        get() = context.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED

    @Volatile
    private var ownSwitchAt = 0L

    /** True for a few seconds after this app switched a setting, so its own change isn't taken for someone else's. */
    val ownSwitch: Boolean get() = ownSwitchAt > 0 && SystemClock.elapsedRealtime() - ownSwitchAt < 5_000

    /** Switches USB debugging back on where this app may; true when it did. */
    fun keepUsbDebuggingOn(): Boolean {
        if (usbDebuggingOn || !canToggle) return false
        ownSwitchAt = SystemClock.elapsedRealtime()
        return runCatching { Settings.Global.putInt(context.contentResolver, Settings.Global.ADB_ENABLED, 1) }.getOrDefault(false)
    }

    /** Pairs with the code shown in the Wireless debugging pairing dialog. */
    fun pair(code: String) {
        val port = findPort("_adb-tls-pairing._tcp") ?: throw IOException("The pairing dialog isn't open on this phone")
        AdbPairingClient(port, code.trim(), AdbKey(context as ContextWrapper), 10_000).pair()
        prefs.edit().putBoolean("paired", true).apply()
    }

    /** Connects to adb over Wireless debugging and starts the engine from its shell. */
    fun launchEngine(): Boolean {
        val port = findPort("_adb-tls-connect._tcp") ?: throw IOException("Wireless debugging is off")
        AdbClient("127.0.0.1", port, AdbKey(context as ContextWrapper), 5_000, 10_000).use { adb ->
            adb.connect()
            adb.shell(
                "CLASSPATH=$(pm path ${context.packageName} | cut -d: -f2) setsid nohup app_process /system/bin " +
                    "app.zenvavan.android.engine.EngineMain > /data/local/tmp/zenvavan-engine.log 2>&1 &"
            )
        }
        return true
    }

    /** The port of this phone's adb service of [type], found on the LAN within five seconds. */
    private fun findPort(type: String): Int? {
        val nsd = context.getSystemService(NsdManager::class.java) ?: return null
        var port: Int? = null
        val found = CountDownLatch(1)
        val listener = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(info: NsdServiceInfo) {
                if (info.port > 0) port = info.port.also { found.countDown() }
                else nsd.resolveService(info, object : NsdManager.ResolveListener {
                    override fun onServiceResolved(resolved: NsdServiceInfo) {
                        port = resolved.port
                        found.countDown()
                    }

                    override fun onResolveFailed(info: NsdServiceInfo, error: Int) {}
                })
            }

            override fun onServiceLost(info: NsdServiceInfo) {}
            override fun onDiscoveryStarted(type: String) {}
            override fun onDiscoveryStopped(type: String) {}
            override fun onStartDiscoveryFailed(type: String, error: Int) = found.countDown()
            override fun onStopDiscoveryFailed(type: String, error: Int) {}
        }
        nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener)
        found.await(5, TimeUnit.SECONDS)
        runCatching { nsd.stopServiceDiscovery(listener) }
        return port
    }
}
