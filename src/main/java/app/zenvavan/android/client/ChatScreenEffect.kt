package app.zenvavan.android.client

class ChatScreenEffect(
    private val route: Any,
    private val kind: Int
) {
    suspend fun invoke(): Any? {
        // kind decides how route is cast: 0 expects Route.Chat. A mismatched pair throws
        // ClassCastException.
        when (kind) {
            0 -> ClientSync.markRead((route as Route.Chat).key)
        }
        // Kind 0 returns Unit.
        return Unit
    }
}
