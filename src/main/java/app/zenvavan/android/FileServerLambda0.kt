package app.zenvavan.android

import org.json.JSONObject

/** A call update sent as the call stands; [kind] only tells its senders apart. */
class FileServerLambda0(private val kind: Int = 0) : (JSONObject) -> Unit {
    override fun invoke(call: JSONObject) {}
}
