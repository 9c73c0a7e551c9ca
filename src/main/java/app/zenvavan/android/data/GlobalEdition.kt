package app.zenvavan.android.data

import app.zenvavan.android.BridgeService
import org.json.JSONObject

/** Keeps the latest incoming text frames, so a paired phone that was away can be told again. */
class GlobalEdition(@Suppress("unused") service: BridgeService) {
    private val frames = ArrayDeque<JSONObject>()

    @Synchronized
    fun buffer(frame: JSONObject) {
        frames.addLast(frame)
        while (frames.size > 50) frames.removeFirst()
    }
}
