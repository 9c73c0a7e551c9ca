package app.zenvavan.android.client

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import app.zenvavan.android.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches [files] one after another on the IO dispatcher, showing the running
 * count, and stops at the first file that fails.
 */
suspend fun fetchFolderFiles(
    files: List<RemoteFile>,
    context: Context,
    done: (Uri, RemoteFile) -> Unit,
    save: Boolean,
    transfer: MutableState<Transfer?>,
    cancel: MutableState<Boolean>,
) {
    var index = 0
    var saved = 0
    for (item in files) {
        // Counted before the Transfer is built, so the position is one-based. For example, the
        // second of five files reads 2 of 5.
        index++
        transfer.value = Transfer(item.name, index, files.size, 0f)
        // Any throwable from the load, cancellation included, becomes null and ends the loop.
        val uri = runCatching {
            withContext(Dispatchers.IO) { loadFile(save, context, item, transfer, cancel) }
        }.getOrNull()
        if (uri != null) {
            done(uri, item)
            saved++
        } else {
            // Report the failure unless the user cancelled.
            if (!cancel.value) {
                Toast.makeText(context, R.string.client_files_failed, Toast.LENGTH_SHORT).show()
            }
            break
        }
    }
    // Cleared on every exit path, including after a failure.
    transfer.value = null
    if (save && saved > 0) {
        val msg = if (saved == 1) context.getString(R.string.client_files_saved)
                  else context.getString(R.string.client_files_saved_n, saved)
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
}
