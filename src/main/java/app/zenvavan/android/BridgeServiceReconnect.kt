package app.zenvavan.android

import org.json.JSONObject

// Runs when a companion connects on [slot]: resumes a call that was waiting for this slot to
// reconnect, or else sends the current call state. With [sendStatus] it also sends the audio,
// device, SIM, filter and find-phone state.
class BridgeServiceReconnect(
    private val slot: String,
    private val service: BridgeService,
    private val note: String,
    private val sendStatus: Boolean,
) : Runnable {

    override fun run() {
        // A call resumes only for the awaited slot, while unbridged, before the deadline, and with
        // the call active or dialing.
        val resumes = service.rebridgeSlot == slot && !service.bridged &&
                System.currentTimeMillis() < service.rebridgeUntil &&
                (service.callState == "active" || service.callState == "dialing")
        if (resumes) {
            // Clearing the slot and deadline lets only one reconnect resume the call.
            service.rebridgeUntil = 0L; service.rebridgeSlot = null
            service.owner = slot; service.bridged = true
            BridgeService.log("Call back on $note after reconnecting")
            service.startAudio()
            service.sendCall { it.put("t", "call_open") }
        } else service.client.send(slot, service.callJson(slot))
        if (sendStatus) {
            // Audio on goes only to the owner, and not on a resume.
            if (service.audioOn && slot == service.owner && !resumes) service.client.send(slot, JSONObject().put("t", "audio").put("on", true))
            // Each send is wrapped so one failure does not stop the rest.
            runCatching { service.client.send(slot, service.device.current()) }
            runCatching { service.client.send(slot, service.sims.json()) }
            runCatching { service.client.send(slot, service.filters.json()) }
            if (service.findPhone.ringing) service.client.send(slot, JSONObject().put("t", "find_phone").put("on", true))
        }
    }
}
