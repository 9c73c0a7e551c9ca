package app.zenvavan.android

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import app.zenvavan.android.data.DeviceStatus
import app.zenvavan.android.data.SmsRepository
import org.json.JSONObject

/**
 * One receiver for several owners, told apart by [kind]: 0 stops the find-phone ring on unlock,
 * 1 follows the hotspot state, 2 reports device status changes and 3 reports the send and delivery
 * state of an outgoing SMS.
 */
class AppReceiver(
  private val kind: Int,
  private val owner: Any
) : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    when (kind) {
      0 -> (owner as FindPhone).stopNow()
      1 -> {
        val service = owner as BridgeService
        when (intent.getIntExtra("wifi_state", -1)) {
          // Access point disabled
          11 -> {
            // The sticky broadcast replayed at registration sets the state but isn't logged or
            // counted as a network change.
            if (!isInitialStickyBroadcast) BridgeService.log("Hotspot off")
            service.hotspotOn = false
          }
          // Access point enabled
          13 -> {
            if (!isInitialStickyBroadcast) BridgeService.log("Hotspot on")
            service.hotspotOn = true
          }
        }
        if (!isInitialStickyBroadcast) service.lastNetworkChange = SystemClock.elapsedRealtime()
        // Runs for every wifi state, not only 11 and 13.
        service.refreshNetworkNames(true)
      }
      2 -> {
        val status = owner as DeviceStatus
        val json = status.current()
        val text = json.toString()
        // Compared as text so only a real change reaches onChange.
        if (text != status.last) {
          status.last = text
          status.onChange(json)
        }
      }
      3 -> {
        // Broadcasts without a ref are ignored.
        val ref = intent.getStringExtra("ref") ?: return
        val delivered = intent.action == "app.zenvavan.android.SMS_DELIVERED"
        val ok = resultCode == Activity.RESULT_OK
        // A failed delivery report is dropped; the send report already told.
        val status = when {
          delivered && ok -> "delivered"
          delivered -> return
          ok -> "sent"
          else -> "failed"
        }
        val repository = owner as SmsRepository
        // send may be null; then JSONObject.put drops the address and body keys, and time falls
        // back to now.
        val send = synchronized(repository.pendingSends) { repository.pendingSends.firstOrNull { it.ref == ref } }
        // With no listener the report is dropped.
        val onMessage = repository.onMessage ?: return
        val json = JSONObject().put("id", "ref:$ref").put("ref", ref).put("address", send?.address)
          .put("body", send?.body).put("time", send?.at ?: System.currentTimeMillis())
          .put("box", "out").put("status", status).apply {
            // SIM slot is reported only on dual-SIM phones.
            if (repository.sims.dual && send != null) send.slot?.let { put("sim", it) }
          }
        onMessage(json)
      }
    }
  }
}
