package app.zenvavan.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Stops the find-phone ring from its notification.
 */
class FindPhoneReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // Does nothing without a running service; stop runs on the main thread, like the ring.
    BridgeService.instance?.findPhone?.let { it.main.post(it::stopNow) }
  }
}
