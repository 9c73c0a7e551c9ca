/*
 * Receives a list, such as picker results, and forwards it with the captured scope, states and
 * context to filesTabSend.
 */
package app.zenvavan.android.client

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class PickedFilesSend(
    val scope: CoroutineScope,
    val folder: MutableState<*>,
    val initiatingPub: MutableState<*>,
    val context: Context,
    val classId: Int,
) : Function1<Any?, Unit> {

    override fun invoke(obj: Any?) {
        // A non-List argument throws at this cast. Both classId branches make the same call.
        val list = obj as List<*>
        when (classId) {
            0 -> filesTabSend(scope, folder, initiatingPub, context, list)
            else -> filesTabSend(scope, folder, initiatingPub, context, list)
        }
    }
}
