/*
 * After a reboot or an app update, restarts the stored role. A client starts its key service only
 * while it is paired, enabled and not below the minimum version. A bridge starts its foreground
 * service unless start-on-boot was turned off.
 */
package app.zenvavan.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import app.zenvavan.android.client.PhoneKey

/**
 * After a reboot or an app update, starts again whichever role was in use.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED && intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        val prefs = context.getSharedPreferences("bridge", Context.MODE_PRIVATE)
        // With no stored role, a stored pairing key or engine token means bridge, and that choice
        // is saved; otherwise the role stays null and nothing starts.
        val role = prefs.getString("role", null) ?: when {
            prefs.contains("pairing_key") || prefs.contains("engine_token") -> "bridge"
            else -> null
        }?.also { prefs.edit().putString("role", it).apply() }
        when (role) {
            "client" -> {
                // Only a paired, enabled client whose version is still allowed.
                val store = context.getSharedPreferences("client", Context.MODE_PRIVATE)
                // required reads only the last stored answer, so a client whose check never
                // succeeded still starts.
                if (store.contains("pairing_key_sealed") && store.getBoolean("enabled", true) && AppUpdates.required(context) == null) PhoneKey.start(context)
            }
            "bridge" -> if (prefs.getBoolean("start_on_boot", true)) context.startForegroundService(Intent(context, BridgeService::class.java))
        }
    }
}
