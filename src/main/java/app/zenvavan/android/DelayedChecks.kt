package app.zenvavan.android

/**
 * Delayed checks: 0 and 2 re-post to the bridge executor as 1 and 3. Case 1 wakes the iPhone if an
 * alert went unacknowledged; the rest refuse a dial that never started.
 */
class DelayedChecks : Runnable {
  private val classId: Int
  private val service: BridgeService
  private val what: String
  private val id: String

  internal constructor(
    service: BridgeService, what: String, id: String
  ) {
    this.classId = 1
    this.service = service
    this.what = what
    this.id = id
  }

  internal constructor(service: BridgeService, what: String, id: String, classId: Int) {
    this.classId = classId
    this.service = service
    this.what = what
    this.id = id
  }

  override fun run() {
    when (this.classId) {
      0 -> {
        this.service.bridge.execute(
          DelayedChecks(
            this.service,
            this.what,
            this.id
          )
        )
        return
      }

      2 -> {
        this.service.bridge.execute(
          DelayedChecks(
            this.service,
            this.what,
            this.id,
            3
          )
        )
        return
      }

      1 -> {
        // An sms is always checked. A call is checked only while that same callId is still
        // ringing.
        if (
          (this.what != "sms")
          and !((this.service.callState == "ringing")
          and (this.service.callId == this.id))
        ) {
          return
        }
        if (this.service.acked.contains(this.id)) {
          return
        }
        this.service.wakeIPhone(this.what, this.id, "no ack")
        return
      }

      else -> {
        // Here `what` is the dialed number and `id` the requester. A still-pending request with
        // the phone still idle means the dial never started.
        if (((this.service.dialRequested == this.what)
          and (this.service.dialBy == this.id))
          and (this.service.callState == "idle")
        ) {
          this.service.dialRequested = null
          this.service.dialBy = null
          this.service.refuse(
            this.id,
            "The call didn't start on the Android phone"
          )
        }
        return
      }
    }

  }
}
