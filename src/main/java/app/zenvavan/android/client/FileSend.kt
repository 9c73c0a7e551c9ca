/*
 * Uploads a picked content URI to the phone over a PhoneKey link. It reads the display name and
 * byte size from the content resolver and falls back to the asset descriptor length. It then sends
 * file_put and waits for file_ready, streams the bytes in chunks, sends file_done and waits for
 * file_saved. The cancel state is checked before each read, and the sending state gets its
 * progress updated.
 */
package app.zenvavan.android.client

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.IOException
import org.json.JSONObject

/** Reads the picked file and streams it to the phone; returns the name it was saved under. */
@Throws(IOException::class)
fun uploadPickedFile(context: Context, uri: Uri, sending: MutableState<Transfer?>, cancel: MutableState<Boolean>): String {
    val resolver = context.contentResolver
    var name = "file"
    var size = -1L
    // When the query returns null or no row, the defaults stay, and a null size column keeps -1.
    resolver.query(uri, arrayOf("_display_name", "_size"), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) {
            cursor.getString(0)?.let { name = it }
            if (!cursor.isNull(1)) {
                size = cursor.getLong(1)
            }
        }
    }
    if (size < 0) {
        size = resolver.openAssetFileDescriptor(uri, "r")?.use { descriptor -> descriptor.length } ?: -1L
    }
    // The size is required because it goes into file_put and is the divisor for progress.
    if (size < 0) {
        throw IOException("unknown size")
    }
    val link = PhoneKey.open()
    val writer = link.writer
    val saved: String
    try {
        if (!link.uploads) {
            throw FileError("upload", "update Zenvavan on the phone with the SIM")
        }
        link.startPinger()
        val id = "u" + ClientFiles.rids.incrementAndGet()
        writer.send(JSONObject().put("t", "file_put").put("rid", id).put("name", name).put("size", size))
        link.await("file_ready")
        val input = resolver.openInputStream(uri) ?: throw IOException("can't read the file")
        input.use {
            var sent = 0L
            val buffer = ByteArray(60_000)
            var shownAt = 0L
            while (true) {
                if (cancel.value) {
                    throw IOException("cancelled")
                }
                val n = input.read(buffer)
                if (n < 0) {
                    break
                }
                if (n == 0) {
                    continue
                }
                // Locking the writer keeps each chunk write whole against other writes on the same
                // writer.
                synchronized(writer) { writer.write(3, n, buffer) }
                sent += n
                val now = System.currentTimeMillis()
                // Progress is shown at most every 100 ms.
                if (now - shownAt > 100) {
                    // For example, 30,000 of 120,000 bytes sent gives 0.25, and a zero size shows
                    // 0.
                    val progress = if (size > 0) (sent.toFloat() / size) else 0f
                    sending.value = sending.value?.copy(progress = progress)
                    shownAt = now
                }
            }
        }
        writer.send(JSONObject().put("t", "file_done").put("rid", id + "d"))
        val reply = link.await("file_saved")
        sending.value = sending.value?.copy(progress = 1f)
        saved = reply.optString("name", name)
    } catch (e: Throwable) {
        link.close()
        throw e
    }
    link.close()
    return saved
}
