/*
 * Opens a chat, using the stored name as both the key and the address.
 */
package app.zenvavan.android.client

internal class OpenChatAction(
    private val onRoute: (Route) -> Unit,
    private val name: String,
) : () -> Unit {
    override fun invoke() {
        onRoute(Route.Chat(PhoneKey.of(name), name))
    }
}
