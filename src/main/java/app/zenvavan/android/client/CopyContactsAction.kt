package app.zenvavan.android.client

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Click action for the copy button: it asks for the contacts permissions if either is missing,
 * otherwise it starts the copy.
 */
class CopyContactsAction(
    private val launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val state: MutableState<Boolean>,
    private val list: List<Contact>
) : Function0<Unit> {
    override fun invoke() {
        val permArray: Array<String> = arrayOf(
            "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS"
        )
        var i: Int
        i = 0
        // Ask for both permissions as soon as one of them is missing.
        while (i < 2) {
            // 0 is PackageManager.PERMISSION_GRANTED; any other result counts as missing.
            if (context.checkSelfPermission(permArray[i]) != 0) {
                // Pending is left unchanged here, so the copy does not start from this call.
                launcher.launch(permArray)
                return
            }
            i = i + 1
        }
        // Pending is set before the coroutine starts, so the button is disabled before any copying
        // begins.
        state.value = true
        scope.launch(block = ClientAppCoroutine(context, list, state, null, 19))
    }
}
