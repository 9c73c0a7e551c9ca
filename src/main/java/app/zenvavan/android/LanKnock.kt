package app.zenvavan.android

import android.content.Context
import android.content.SharedPreferences

/** The LAN addresses where paired phones were last seen, newest first. */
class LanKnock(service: BridgeService) {
    val prefs: SharedPreferences = service.getSharedPreferences("knock", Context.MODE_PRIVATE)

    fun known(): List<String> = prefs.getString("peers", null)?.split(",")?.filter { it.isNotEmpty() } ?: emptyList()
}
