/*
 * Uploads picked files one at a time on the IO dispatcher, showing progress through a shared
 * transfer state and stopping at the first failure. The public entry resets the shared cancel flag
 * and launches the upload loop. When the loop ends, it clears the transfer state and reports how
 * many files were sent.
 */
package app.zenvavan.android.client

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import app.zenvavan.android.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private suspend fun sendFiles(uris: List<Uri>, context: Context, sending: MutableState<Transfer?>, cancel: MutableState<Boolean>) {
    var sent = 0
    for ((i, uri) in uris.withIndex()) {
        // Passes the 1-based position and the total, so the third of three files gets 3 and 3.
        sending.value = Transfer("", i + 1, uris.size, 0f)
        val ok = runCatching { withContext(Dispatchers.IO) { uploadPickedFile(context, uri, sending, cancel) } }
        if (ok.isFailure) {
            // A failure that follows a cancel shows no error toast, but the loop still stops and
            // files already sent are still counted.
            if (!cancel.value) {
                val code = (ok.exceptionOrNull() as? FileError)?.code
                val reason = if (code == "upload") {
        context.getString(R.string.client_files_send_update)
    } else {
        context.getString(R.string.client_files_send_failed)
    }
                Toast.makeText(context, reason, Toast.LENGTH_LONG).show()
            }
            break
        } else sent += 1
    }
    sending.value = null
    if (sent > 0) Toast.makeText(context, context.getString(R.string.client_files_sent, sent), Toast.LENGTH_LONG).show()
}

/** Sends the files picked for the bridge in [scope]; [sending] shows the transfer, [cancel] stops it. */
@Suppress("UNCHECKED_CAST")
fun filesTabSend(scope: CoroutineScope, sending: MutableState<*>, cancel: MutableState<*>, context: Context, uris: List<*>) {
    if (uris.isEmpty()) return
    (cancel as MutableState<Boolean>).value = false
    scope.launch { sendFiles(uris as List<Uri>, context, sending as MutableState<Transfer?>, cancel) }
}
