/*
 * Opens the system share chooser for a file given by a content Uri and grants the receiving app
 * read access to that Uri.
 */
package app.zenvavan.android.client

import android.content.Context
import android.content.Intent
import android.net.Uri

class ShareFileAction(private val context: Context) : Function2<Uri, RemoteFile, Unit> {
    override fun invoke(uri: Uri, file: RemoteFile) {
        val share: Intent = Intent(Intent.ACTION_SEND).setType(
            file.mime.ifEmpty {
                "*/*"
            }
        ).putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // FLAG_ACTIVITY_NEW_TASK is needed when the context is not an Activity.
        context.startActivity(Intent.createChooser(share, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
