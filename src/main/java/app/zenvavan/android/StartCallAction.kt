package app.zenvavan.android

import android.content.Context
import app.zenvavan.android.client.Client
import app.zenvavan.android.client.Route

/** The call button of a chat's bar: dials the chat's number through the bridge, on [sim] when one is chosen. */
class StartCallAction(private val chat: Route.Chat, private val sim: Int?, private val context: Context) : () -> Unit {
    override fun invoke() {
        Client.dial(context, chat.address, sim)
    }
}
