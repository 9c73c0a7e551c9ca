package app.zenvavan.android.client

import android.content.Context
import android.view.textclassifier.TextClassificationContext
import android.view.textclassifier.TextClassificationManager
import androidx.compose.foundation.text.selection.PlatformSelectionBehaviorsImpl
import androidx.compose.ui.window.DialogWrapper

class ChatScreenEffect(
    private val route: Any,
    private val kind: Int
) {
    suspend fun invoke(): Any? {
        // kind decides how route is cast: 0 expects Route.Chat, 1 expects
        // PlatformSelectionBehaviorsImpl, and any other value expects DialogWrapper. A mismatched
        // pair throws ClassCastException.
        when (kind) {
            0 -> ClientSync.markRead((route as Route.Chat).key)
            1 -> {
                with(route as PlatformSelectionBehaviorsImpl) {
                    val context: Context = this.context
                    val selectedTextType = this.selectedTextType
                    val manager = context.getSystemService(TextClassificationManager::class.java)
                    // Only the first two selection types map to a widget type; any later ordinal
                    // throws.
                    val widgetType = when (selectedTextType.ordinal) {
                        0 -> "edittext"
                        1 -> "textview"
                        else -> throw NoWhenBranchMatchedException()
                    }
                    val session = manager.createTextClassificationSession(
                        TextClassificationContext.Builder(context.packageName,
                            widgetType).build())
                    // The session is stored on the behaviour object and also returned.
                    textClassificationSession = session
                    return session
                }
            }
            else -> {
                (route as DialogWrapper).show()
            }
        }
        // Kind 0 and the dialog kinds return Unit.
        return Unit
    }
}
