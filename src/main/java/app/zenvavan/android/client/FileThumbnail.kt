package app.zenvavan.android.client

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches the phone's thumbnail for a file off the main thread. With [previewableOnly]
 * only images, videos, audio, APKs and PDFs are asked for. A failed fetch leaves null.
 */
suspend fun ProduceStateScope<Any?>.loadFileThumbnail(file: RemoteFile, previewableOnly: Boolean) {
    // Files that can't be previewed return early, so value keeps its initial content.
    if (previewableOnly) {
        val kinds = setOf("image", "video", "audio", "apk")
        if (!(kinds.contains(file.kind) || file.mime == "application/pdf")) {
            return
        }
    }
    // The fetch runs on the IO dispatcher. Any exception becomes null.
    value = withContext(Dispatchers.IO) {
        runCatching { ClientFiles.thumbnail(file) }.getOrNull()
    }
}
