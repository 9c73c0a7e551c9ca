/*
 * Runs one on/off action chosen by kind: kind 0 tells the service's client to start or stop
 * ringing so the phone can be found and logs it, kind 1 holds or unholds a telecom Call.
 */
package app.zenvavan.android

import android.telecom.Call
import org.json.JSONObject

class OnOffSteps(private val kind: Int, val target: Any, val on: Boolean) : Runnable {
        /**
         * This constructor always sets kind 1; kind 0 needs the primary constructor with a
         * BridgeService target.
         */
        constructor(on: Boolean, call: Call) : this(1, call, on)

        override fun run() {
                // Any kind other than 0 or 1 does nothing.
                when (kind) {
                    0 -> {
                        val message = JSONObject().put("t", "find_phone").put("on", on)
                        (target as BridgeService).client.send(message)
                        BridgeService.log(if (on) "Ringing so this phone can be found" else "Stopped ringing to be found")
                    }
                    1 -> {
                        val call = target as Call
                        if (on) call.hold() else call.unhold()
                    }
                }
            }
    }
