package app.zenvavan.android

import app.zenvavan.android.client.ClientStore

/**
 * Kind 29 erases the second phone's mirror (after forgetting the pairing); any other kind is a
 * call update sent as the call stands, the kind only telling its senders apart.
 */
class FileServerLambda0(private val kind: Int = 0) : (Any?) -> Unit {
    override fun invoke(arg: Any?) {
        if (kind == 29) (arg as ClientStore).erase()
    }
}
