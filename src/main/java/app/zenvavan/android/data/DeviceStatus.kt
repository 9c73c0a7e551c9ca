package app.zenvavan.android.data

import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.telephony.TelephonyManager
import app.zenvavan.android.BridgeService
import org.json.JSONArray
import org.json.JSONObject

/** Battery, signal and carrier of this phone, as the "device" frame the paired phones show. */
class DeviceStatus(private val service: BridgeService) {
    /** The last frame sent, as JSON text. */
    @Volatile
    var last: String? = null

    fun current(): JSONObject {
        val json = JSONObject().put("t", "device")
        service.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))?.let { battery ->
            val level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
            if (level >= 0 && scale > 0) json.put("battery", level * 100 / scale)
            json.put("charging", battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0)
        }
        val telephony = service.getSystemService(TelephonyManager::class.java) ?: return json
        runCatching { telephony.signalStrength?.level?.let { json.put("signal", it) } }
        runCatching { json.put("carrier", telephony.networkOperatorName) }
        runCatching { json.put("network", network(telephony.dataNetworkType)) }
        val sims = JSONArray()
        runCatching {
            for (sim in service.sims.sims) {
                val line = telephony.createForSubscriptionId(sim.subId)
                sims.put(JSONObject().put("slot", sim.slot).put("carrier", sim.carrier)
                    .put("signal", runCatching { line.signalStrength?.level }.getOrNull() ?: -1)
                    .put("network", runCatching { network(line.dataNetworkType) }.getOrDefault("")))
            }
        }
        if (sims.length() > 0) json.put("sims", sims)
        return json
    }

    /** Tells every paired phone and the widget; the battery reading is kept for the bridge's own frames. */
    fun onChange(json: JSONObject) {
        if (json.has("battery")) service.batt = json.optInt("battery") to json.optBoolean("charging")
        service.client.send(json)
        service.client.send("widget", json)
    }

    private fun network(type: Int): String = when (type) {
        TelephonyManager.NETWORK_TYPE_NR -> "5G"
        TelephonyManager.NETWORK_TYPE_LTE -> "4G"
        TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_HSPAP,
        TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSUPA -> "3G"
        TelephonyManager.NETWORK_TYPE_UNKNOWN -> ""
        else -> "2G"
    }
}
