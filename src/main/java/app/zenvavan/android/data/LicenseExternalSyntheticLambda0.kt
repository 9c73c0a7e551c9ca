package app.zenvavan.android.data

import app.zenvavan.android.client.Client
import app.zenvavan.android.client.ClientSync

/**
 * Click actions that share one class; [id] picks the action. Id 20 is the ring-phone row of the
 * client's settings: it asks the bridge phone to ring, or to stop while it rings.
 */
class `License$$ExternalSyntheticLambda0`(private val id: Int) : () -> Unit {
    override fun invoke() {
        when (id) {
            20 -> Client.link?.send("find_phone", "on" to !ClientSync.findingPhone)
        }
    }
}
