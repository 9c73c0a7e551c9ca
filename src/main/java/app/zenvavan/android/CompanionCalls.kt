/*
 * Keeps the calls the system's in-call service reports in a shared list and calls
 * SecondPhone.changed() whenever a call is added or removed, changes state or details, or the
 * service unbinds. The list and the bound flag sit in the companion, so they are shared rather
 * than held per service instance.
 */
package app.zenvavan.android

import android.content.Intent
import android.os.IBinder
import android.telecom.Call
import android.telecom.InCallService
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps the calls the system reports and tells [SecondPhone] whenever one is added, removed or changes.
 */
class CompanionCalls : InCallService() {

  override fun onBind(intent: Intent?): IBinder? {
    bound = true
    return super.onBind(intent)
  }

  override fun onCallAdded(call: Call) {
    call.registerCallback(callback)
    live += call
    SecondPhone.changed()
  }

  override fun onCallRemoved(call: Call) {
    call.unregisterCallback(callback)
    live -= call
    SecondPhone.changed()
  }

  override fun onUnbind(intent: Intent?): Boolean {
    bound = false
    // On unbind, every call loses its callback and the list is emptied, so readers see no calls
    // while unbound.
    for (call in live) call.unregisterCallback(callback)
    live.clear()
    SecondPhone.changed()
    return super.onUnbind(intent)
  }

  /**
   * A single callback object is registered on every call and forwards each state or details
   * change.
   */
  private val callback = object : Call.Callback() {
    override fun onStateChanged(call: Call, state: Int) = SecondPhone.changed()
    override fun onDetailsChanged(call: Call, details: Call.Details) = SecondPhone.changed()
  }

  companion object {
    val live = CopyOnWriteArrayList<Call>()

    @Volatile
    var bound = false

    @Volatile
    var onChange: (() -> Unit)? = null
  }
}
