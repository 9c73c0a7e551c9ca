package app.zenvavan.android.client

import androidx.compose.runtime.ProduceStateScope

// Producer for the chat screen's name state; reads it from the client store.
class ChatNameLoader(
    private val chat: Route.Chat,
    private val index: Int,
) {
    /**
     * Suspends until the store read finishes, then puts its whole result into the state value.
     */
    suspend operator fun invoke(scope: ProduceStateScope<Any?>) {
        scope.value = Client.store.read(ChatReadCallback(chat, index))
    }
}
