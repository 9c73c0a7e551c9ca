package app.zenvavan.android

import app.zenvavan.android.data.ApiException

/**
 * Sends one wake push to the iPhone, logs its timing and handles failure.
 */
class IPhoneWakePush : Runnable {
  private val checkRinging: Boolean
  private val service: BridgeService
  private val tag: String
  private val callId: String
  private val pushTarget: Pair<String, String>
  private val kind: String
  private val alert: String
  private val sound: Boolean
  private val body: String?
  private val devices: List<String>
  private val sender: String
  private val channel: String
  private val startedAt: Long

  internal constructor(
    checkRinging: Boolean,
    service: BridgeService,
    tag: String,
    callId: String,
    pushTarget: Pair<String, String>,
    kind: String,
    alert: String,
    sound: Boolean,
    body: String?,
    devices: List<String>,
    sender: String,
    channel: String,
    startedAt: Long
  ) {
    this.checkRinging = checkRinging
    this.service = service
    this.tag = tag
    this.callId = callId
    this.pushTarget = pushTarget
    this.kind = kind
    this.alert = alert
    this.sound = sound
    this.body = body
    this.devices = devices
    this.sender = sender
    this.channel = channel
    this.startedAt = startedAt
  }

  override fun run() {
    val e: ApiException
    // For calls, the push is skipped if the call stopped ringing while this was queued.
    if ((checkRinging) && !(service.wakeIPhoneStillRinging(callId))) {
      BridgeService.log("${tag} ${callId.takeLast(5)}: not pushed, no longer ringing")
      return
    }
    var sim: Int?
    try {
      // Call wakes pass 4000 and a retry callback. Other kinds pass null and are not retried.
      sim = if (checkRinging) 4000 else null
      val onWakeFailed: () -> Boolean
      if (checkRinging) {
        onWakeFailed = StillRingingCheck(service, callId)
      } else {
        onWakeFailed = { false }
      }
      val response = Prefs(
        service,
        service.account
      ).wake(
        pushTarget, kind, callId, alert, sound, body, devices, sender, sim, onWakeFailed
      )
      val id = callId.takeLast(5)
      // Measured from startedAt, so queueing time is included. apns_ms reads 0 when the response
      // lacks it.
      val milliseconds = System.currentTimeMillis() - startedAt
      BridgeService.log(
        "${tag} ${id}: iPhone ${channel}, pushed through Apple in ${milliseconds} ms (Apple ${response.optInt(
          "apns_ms"
        )} ms)"
      )
      return
    } catch (e2: ApiException) {
      e = e2
    }
    // A rejected token is cleared: alert_token for sms, voip_token for every other kind, test
    // included.
    if (e.code == "bad_token") {
      if (kind == "sms") {
        service.prefs.prefs.edit().putString("alert_token", null).apply()
      } else {
        service.prefs.prefs.edit().putString("voip_token", null).apply()
      }
    }
    BridgeService.log(
      "${tag} ${callId.takeLast(5)}: iPhone ${channel}, push FAILED: ${e.code}"
    )
    // Only test wakes record the failure for display.
    if (kind == "test") {
      service.wakeTestResult =
        service.getString(R.string.wake_test_failed, e.code)
    }
  }
}
