package app.zenvavan.android.client

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import app.zenvavan.android.R

class OpenFileAction(private val context: Context) : Function2<Uri, RemoteFile, Unit> {
    override fun invoke(uri: Uri, file: RemoteFile) {
        try {
            // NEW_TASK lets a context that is not an Activity start the viewer, and the read grant
            // gives that app access to the URI.
            context.startActivity(
                Intent(Intent.ACTION_VIEW).setDataAndType(
                    uri,
                    file.mime.ifEmpty {
                        "*/*"
                    }
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        } catch (e: ActivityNotFoundException) {
            // No app handles this type, so the user gets a short toast instead of a crash.
            Toast.makeText(context, R.string.client_files_no_app, Toast.LENGTH_SHORT).show()
        }
    }
}
