package app.zenvavan.android

import android.telecom.Call
import android.util.Log
import org.json.JSONObject

/**
 * Runs one of two jobs picked by classId: 0 applies a phone call state change (mode) for `text` on
 * SIM `extra`; 1 queues wake tests for `text`, one per method in `extra`.
 */
class CallSteps : Runnable {
  private val classId: Int
  private val service: BridgeService
  private val mode: Int
  private val text: String?
  private val extra: Any?

  internal constructor(
    service: BridgeService, text: String, list: List<Int>, mode: Int
  ) {
    this.classId = 1
    this.service = service
    this.text = text
    this.extra = list
    this.mode = mode
  }

  internal constructor(
    service: BridgeService, mode: Int, text: String?, sim: Int?
  ) {
    this.classId = 0
    this.service = service
    this.mode = mode
    this.text = text
    this.extra = sim
  }

  override fun run() {
    when (this.classId) {
      0 -> {
        // mode follows the telephony call states: 0 idle, 1 ringing, 2 off hook
        val sim: Int?
        val text: String? = this.text
        // For classId 0, `extra` holds the SIM slot, and it may be null.
        sim = this.extra as Int?
        var webrtc = false
        var caller = null as String?
        if (this.mode == 1) {
          val filters = this.service.filters
          val canLog = this.service.granted("android.permission.READ_CALL_LOG")
          // A blank or hidden number is blocked only when the "hidden" pref is on and call log
          // access is granted. Any other number goes to the filters.
          if (
            (if ((text == null || text.isBlank())) filters.prefs.getBoolean("hidden", false) and canLog else filters.isBlocked(text))
          ) {
            val calls = this.service.calls
            val blocked = CompanionCalls.live.toList().firstOrNull {
              it.details.state == Call.STATE_RINGING
            }
            if ((blocked) != null) {
              calls.main.post(StopToneOrDecline(blocked))
            } else {
              try {
                webrtc = calls.telecom.endCall()
              } catch (e: Throwable) {
                Log.w("Zenvavan", "end failed: ${e}")
              }
              // If endCall threw or returned false, the engine is sent key code 6 as a fallback.
              if (!(webrtc)) {
                this.service.engine.send("key", Pair("code", 6))
              }
            }
            BridgeService.log("Blocked call ${BridgeService.masked(text)} declined")
            // Returns before any state is touched, so a blocked call never becomes "ringing" or
            // reaches clients.
            return
          }
        }
        if ((this.mode != 0)) {
          val findPhone = this.service.findPhone
          findPhone.main.post(StopRinging(findPhone))
        }
        // A second ring during an active or dialing call is call waiting. The current call's
        // state, number and SIM are kept, and clients hear of it here only when CompanionCalls is
        // not bound.
        if (this.mode == 1 && (this.service.callState == "active" || this.service.callState == "dialing")) {
          if (!CompanionCalls.bound) {
            BridgeService.log("Call waiting ${BridgeService.masked(text)}")
            val client = this.service.client
            val waiting = JSONObject().put("t", "waiting").put("number", text ?: JSONObject.NULL)
            val name = this.service.calls.contactName(text)
            waiting.put("name", name ?: JSONObject.NULL)
            if (sim != null) {
              waiting.put("sim", sim)
            }
            client.send(waiting)
          }
          return
        }
        // callSim is set for ringing or off hook only. Idle clears it below.
        if (this.mode != 0) {
          this.service.callSim = sim
        }
        when (this.mode) {
          1 -> {
            // A repeated ringing report is ignored for a null or unchanged number. A new number
            // updates the caller without a new callId or a reset of answer and owner.
            if (this.service.callState == "ringing") {
              if ((text == null) || text == this.service.number) {
                return
              }
              this.service.number = text
              this.service.name = this.service.calls.contactName(text)
              this.service.sendCall(FileServerLambda0())
              return
            }
            // A fresh ring resets every bridging and answer field and takes a new callId from the
            // current millis.
            this.service.callState = "ringing"
            this.service.direction = "in"
            this.service.number = text
            this.service.name = this.service.calls.contactName(text)
            this.service.bridged = false
            this.service.owner = null
            this.service.answerRequested = false
            this.service.answerBy = null
            this.service.callId = System.currentTimeMillis().toString()
            BridgeService.log("Incoming call ${BridgeService.masked(this.service.number)}")
            this.service.sendCall(FileServerLambda0())
            this.service.wakeIfUnheard("call", this.service.callId!!)
          }
          0 -> {
            // Duplicate idle reports send nothing.
            if (this.service.callState == "idle") {
              return
            }
            this.service.stopAudio()
            // Computed before callState is overwritten. An incoming call that never left ringing
            // counts as missed.
            val missed = ((this.service.direction == "in") and (this.service.callState == "ringing"))
            // Clients first get "ended" with the missed flag, then a second update once everything
            // is reset to idle.
            this.service.callState = "ended"
            this.service.sendCall(BridgeServiceLambda36(0, missed))
            BridgeService.log("Call ended")
            var second = this.service.second
            if ((second) != null) {
              this.service.endSecond(second)
            }
            this.service.primaryCall = null
            this.service.held = false
            this.service.callState = "idle"
            this.service.number = null
            this.service.name = null
            this.service.bridged = false
            this.service.owner = null
            this.service.answerRequested = false
            this.service.answerBy = null
            this.service.dialRequested = null
            this.service.dialBy = null
            this.service.rebridgeUntil = 0
            this.service.rebridgeSlot = null
            this.service.callSim = null
            this.service.callId = null
            this.service.sendCall(FileServerLambda0())
            // The engine is replaced only here, after the call has ended.
            if (this.service.engineVersion != 78) {
              this.service.replaceOutdatedEngine()
            }
          }
          2 -> {
            when (this.service.callState) {
              "active", "dialing" -> {
                return
              }
              "ringing" -> {
                // On answer, ownership goes to answerBy only if an answer was actually requested.
                val answer = this.service.answerBy
                this.service.owner = if (!this.service.answerRequested) null else answer
                this.service.callState = "active"
              }
              else -> {
                // Off hook from idle is an outgoing call. The owner is the dialer only when a dial
                // was requested, and the number falls back to the requested one.
                this.service.direction = "out"
                this.service.callId = System.currentTimeMillis().toString()
                val dialer = this.service.dialBy
                this.service.owner = this.service.dialRequested?.let { dialer }
                this.service.number = text ?: this.service.dialRequested
                this.service.name = this.service.calls.contactName(this.service.number)
                this.service.callState = "dialing"
                this.service.engine.send("watch_call")
              }
            }
            // The owner is kept only while that client is still connected. Otherwise the call
            // stays unbridged on the phone.
            val owner = this.service.owner
            if ((owner) != null) {
              val client = this.service.client
              if (client.isConnected(owner)) {
                caller = owner
              }
            }
            this.service.owner = caller
            this.service.bridged = caller != null
            val route = if (this.service.bridged) "bridged to ${this.service.peerName(this.service.owner)}"
            else "on phone"
            BridgeService.log(
              "Call ${this.service.callState} (${route})"
            )
            this.service.sendCall(FileServerLambda0())
            if ((this.service.bridged)) {
              this.service.startAudio()
            }
          }
          else -> {
          }
        }
        // Reached by every mode that does not return early.
        this.service.dropUnbridgedAudio()
        this.service.updateWakeLock()
        return
      }
    }

    val e = this.service.engine
    if (!e.connected) {
      BridgeService.log("Cannot test: engine not running")
      return
    }

    // Tests are refused while call audio is in use.
    if ((this.service.audioOn)) {
      BridgeService.log("Cannot test while the iPhone is using the call")
      return
    }

    val t = this.text
    val ms = this.mode
    // Each method becomes its own queued test with the same text and ms. nextTest starts the
    // queue.
    for (m in this.extra as List<Int>) {
      this.service.pendingTests.addLast(
        JSONObject().put("t", t).put("method", m).put("ms", ms)
      )
    }
    this.service.nextTest()
    return
  }
}
