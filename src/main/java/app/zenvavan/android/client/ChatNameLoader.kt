package app.zenvavan.android.client

import androidx.compose.runtime.ProduceStateScope

// EN: Producer for the chat screen's name state; reads it from the client store.
// KR: 채팅 화면 이름 상태의 producer이며, 클라이언트 저장소에서 읽어 온다.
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
