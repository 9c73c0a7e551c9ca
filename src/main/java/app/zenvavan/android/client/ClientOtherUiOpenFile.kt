package app.zenvavan.android.client

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import app.zenvavan.android.R

class ClientOtherUiOpenFile(private val context: Context) : Function2<Uri, RemoteFile, Unit> {
    override fun invoke(uri: Uri, file: RemoteFile) {
        try {
            // 268435457 is FLAG_ACTIVITY_NEW_TASK plus FLAG_GRANT_READ_URI_PERMISSION (268435456 +
            // 1).
            context.startActivity(
                Intent("android.intent.action.VIEW").setDataAndType(
                    uri,
                    file.mime.ifEmpty {
                        "*/*"
                    }
                ).addFlags(268435457)
            )
        } catch (e: ActivityNotFoundException) {
            // No app handles this type, so the user gets a short toast instead of a crash.
            Toast.makeText(context, R.string.client_files_no_app, Toast.LENGTH_SHORT).show()
        }
    }
}
