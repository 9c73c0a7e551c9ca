package app.zenvavan.android.client

import android.content.Context
import android.content.Intent
import android.net.Uri

class ClientOtherUiShareFile(private val context: Context) : Function2<Uri, RemoteFile, Unit> {
    override fun invoke(uri: Uri, file: RemoteFile) {
        val share: Intent = Intent("android.intent.action.SEND").setType(
            file.mime.ifEmpty {
                "*/*"
            }
        ).putExtra("android.intent.extra.STREAM", uri).addFlags(1)
        // 268435456 is FLAG_ACTIVITY_NEW_TASK, which is needed when the context is not an
        // Activity.
        context.startActivity(Intent.createChooser(share, null).addFlags(268435456))
    }
}
