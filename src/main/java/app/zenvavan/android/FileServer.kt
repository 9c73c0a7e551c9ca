/*
 * Serves browsing, transfer and preview of shared-storage files to a client over a FrameWriter
 * connection. list answers in one of three modes: storage volume roots, a directory read from the
 * file system, or a MediaStore category query. Uploads are two steps on the same socket:
 * startUpload registers an Upload in uploads, whose received and failure fields finishUpload
 * checks before it renames the hidden part file into place. send streams a file as binary chunks
 * between file_start and file_end messages. thumbnail returns a small base64 JPEG built by a
 * decoder chosen from the file's kind.
 */
package app.zenvavan.android

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.media.MediaScannerConnection
import android.media.ThumbnailUtils
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.os.storage.StorageManager
import android.provider.MediaStore
import android.util.Base64
import android.util.Size
import android.webkit.MimeTypeMap

import app.zenvavan.protocol.FrameWriter

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

import org.json.JSONArray
import org.json.JSONObject

class FileServer(private val context: BridgeService) {
    fun list(request: JSONObject): JSONObject {
        // Every public entry except finishUpload first requires all-files access and throws
        // NoAccess without it.
        if (!Environment.isExternalStorageManager()) throw NoAccess()
        val offset = request.optInt("offset").coerceAtLeast(0)
        // A missing limit gives 100, and values are clamped, so 0 becomes 1 and 1000 becomes 500.
        val limit = request.optInt("limit", 100).coerceIn(1, 500)
        val sort = request.optString("sort", "date")
        val query = request.optString("query").trim()
        // The mode depends on whether a folder key is present at all; an empty folder value lists
        // the storage volumes themselves.
        if (request.has("folder")) {
            val requested = request.optString("folder")
            if (requested.isEmpty()) {
                // Volumes whose directory is null are dropped, and each remaining root takes the
                // volume's description as its display name in place of the folder name.
                val roots = context.getSystemService(StorageManager::class.java)!!.storageVolumes.mapNotNull { volume ->
                    volume.directory?.let { it to volume.getDescription(context) }
                }.map {
                    item(it.first).put("name", it.second)
                }
                return JSONObject().put("folder", "").put("items", JSONArray(roots))
                    .put("more", false).put("total", roots.size)
            }
            // All later file access goes through the canonical path that safeFile returns.
            val directory = safeFile(requested)
            // The NUL separator cannot occur in a path, so different path, sort and query triples
            // never produce the same key.
            val key = listOf(directory.path, sort, query).joinToString("\u0000")
            val now = SystemClock.elapsedRealtime()
            // The cached list serves only later pages (offset above 0) of the same listing within
            // 60 seconds, so a first-page request always rereads the directory.
            val cached = lastListing?.takeIf { offset > 0 && it.key == key && now - it.time < 60_000 }
            // A null from listFiles counts as empty; dot-prefixed names are hidden and the query
            // matches as a case-insensitive substring. Folders sort first because false orders
            // before true, and each file's metadata is read once into Listed before sorting.
            val files = cached?.files ?: ((directory.listFiles() ?: emptyArray()).filter {
                !it.name.startsWith(".") && (query.isEmpty() || it.name.contains(query, true))
            }.map { Listed(it, it.isDirectory, it.lastModified(), it.length()) }
                .sortedWith(compareBy<Listed> { !it.directory }.let { base ->
                when (sort) {
                    "name" -> base.thenBy(String.CASE_INSENSITIVE_ORDER) { it.file.name }
                    "size" -> base.thenByDescending { it.size }
                    else -> base.thenByDescending { it.modified }
                }
            }).map { it.file }.also { lastListing = FileListing(key, now, it) })
            val page = files.drop(offset).take(limit)
            val parentFile = directory.parentFile
            // An empty parent marks a volume root, so the client cannot climb above a volume; the
            // check compares canonical paths.
            val parent = if (parentFile == null || context.getSystemService(StorageManager::class.java)!!.storageVolumes.any { it.directory?.canonicalPath == directory.canonicalPath }
            ) "" else parentFile.path
            // With offset 100, a page of 100 and 250 files, 200 is less than 250, so more is true.
            return JSONObject().put("folder", directory.path).put("parent", parent)
                .put("items", JSONArray(page.map(::item))).put("more", page.size + offset < files.size)
                .put("total", files.size)
        }
        val category = request.optString("category", "recent")
        val selection = emptyList<String>()
        // Each branch pairs a selection with its arguments, with one ? per argument. For recent,
        // the cutoff is 30 days ago in seconds, since DATE_MODIFIED is stored in seconds.
        val filters = when (category) {
            "images" -> "media_type = ${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE}" to selection
            "videos" -> "media_type = ${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO}" to selection
            "audio" -> "media_type = ${MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO}" to selection
            "apks" -> "(mime_type = ? OR _display_name LIKE '%.apk')" to
                listOf("application/vnd.android.package-archive")
            "documents" -> "(mime_type IN (${DOCUMENTS.joinToString { "?" }}) OR mime_type LIKE 'text/%')" to
                DOCUMENTS
            "archives" -> "mime_type IN (${ARCHIVES.joinToString { "?" }})" to
                ARCHIVES
            "downloads" -> "relative_path LIKE 'Download/%'" to selection
            else -> "mime_type IS NOT NULL AND " +
                MediaStore.Files.FileColumns.DATE_MODIFIED + " > ?" to
                listOf(((System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000) / 1000).toString())
        }
        // One query: the +1 row both fills the page and proves there is a next page.
        val selectionText = if (query.isEmpty()) filters.first
        else "(${filters.first}) AND ${MediaStore.MediaColumns.DISPLAY_NAME} LIKE ?"
        // The wrapped query goes last, matching the LIKE ? placed at the end of the selection
        // text.
        val args = filters.second.toTypedArray().let { if (query.isEmpty()) it else it + "%$query%" }
        val sortOrder = when (sort) {
            "name" -> "${MediaStore.MediaColumns.DISPLAY_NAME} COLLATE NOCASE ASC"
            "size" -> "${MediaStore.MediaColumns.SIZE} DESC"
            else -> "${MediaStore.Files.FileColumns.DATE_MODIFIED} DESC"
        }
        // Asks for limit + 1 rows, so the extra row shows that another page exists.
        val queryArgs = Bundle().apply {
            putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selectionText)
            putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, args)
            putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, sortOrder)
            putInt(ContentResolver.QUERY_ARG_LIMIT, limit + 1)
            putInt(ContentResolver.QUERY_ARG_OFFSET, offset)
        }
        val files = JSONArray()
        val projection = arrayOf(
            MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.SIZE,
            MediaStore.Files.FileColumns.DATE_MODIFIED, MediaStore.MediaColumns.MIME_TYPE
        )
        var more = false
        context.contentResolver.query(
            MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL), projection, queryArgs, null
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Reached only when a row beyond the page exists; that row is not added.
                if (files.length() == limit) {
                    more = true
                    break
                }
                // Rows with no file path are skipped, so a page can hold fewer than limit items
                // even when more is true.
                val path = cursor.getString(0) ?: continue
                val name = cursor.getString(1) ?: File(path).name
                val mime = cursor.getString(4) ?: mimeOf(name)
                // Times are converted from seconds to milliseconds to match the lastModified
                // values that item reports.
                files.put(
                    JSONObject().put("path", path).put("name", name).put("dir", false)
                        .put("size", cursor.getLong(2))
                        .put("time", cursor.getLong(3) * 1000).put("mime", mime)
                        .put("kind", kindOf(mime, name))
                )
            }
        }
        // This mode reports no total, only whether another page follows.
        return JSONObject().put("category", category).put("items", files).put("more", more)
    }

    fun startUpload(request: JSONObject, id: Any?, socket: FrameWriter) {
        if (!Environment.isExternalStorageManager()) throw NoAccess()
        // A new upload on a socket discards that socket's unfinished upload and deletes its part
        // file.
        uploads.remove(socket)?.discard()
        val size = request.getLong("size")
        if (size < 0) throw IllegalArgumentException("bad size")
        val directory = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "Zenvavan"
        )
        if (!directory.isDirectory && !directory.mkdirs()) throw IOException(
            "Can’t make the Download/Zenvavan folder on the Android phone"
        )
        // Requires 50 MiB of headroom beyond the file, so a 10 MiB upload needs 60 MiB free.
        if (directory.usableSpace < 50L * 1024 * 1024 + size)
            throw IOException("Not enough free space on the Android phone")
        // Keeps the last path segment, replaces control and reserved characters with underscores,
        // strips leading dots and caps the length at 120; "../.x:y" becomes "x_y".
        val name = request.optString("name").substringAfterLast('/')
            .replace(Pattern.compile("[\\x00-\\x1f\\\\:*?\"<>|]").toRegex(), "_")
            .trim().trimStart('.').take(120).ifEmpty { "file" }
        val target = freeName(directory, name)
        // The Upload constructor opens the part file, named after the reserved target, with a
        // leading dot that keeps it hidden.
        uploads[socket] = Upload(File(directory, ".${target.name}.part"), target, size)
        // The reply names the de-duplicated file, which may differ from the name the client asked
        // for.
        socket.send(JSONObject().put("t", "file_ready").put("rid", id).put("name", target.name))
    }

    fun finishUpload(id: Any?, socket: FrameWriter) {
        // Removing the entry first means a second finish on the same socket fails instead of
        // saving twice.
        val upload = uploads.remove(socket) ?: throw IOException("No file was being received")
        var target = upload.target
        upload.stream.close()
        upload.failure?.let { upload.discard(); throw IOException(it) }
        // The byte count must match the announced size exactly; any shortfall or excess discards
        // the file.
        if (upload.received != upload.size) {
            upload.discard()
            throw IOException("The file arrived incomplete")
        }
        // The chosen name may have been taken since startUpload, so a free one is picked again.
        if (target.exists()) target = freeName(target.parentFile!!, target.name)
        if (!upload.temp.renameTo(target)) {
            upload.discard()
            throw IOException("Can’t save the file on the Android phone")
        }
        // Scanning registers the new file so that MediaStore category listings include it.
        MediaScannerConnection.scanFile(context, arrayOf(target.path), null, null)
        onReceived?.invoke(target)
        socket.send(
            JSONObject().put("t", "file_saved").put("rid", id)
                .put("path", target.path).put("name", target.name)
        )
    }

    fun send(request: JSONObject, id: Any?, socket: FrameWriter) {
        if (!Environment.isExternalStorageManager()) throw NoAccess()
        val file = safeFile(request.getString("path"))
        if (!file.isFile) throw IllegalArgumentException("not a file")
        // A nonzero offset lets a client resume, and it is clamped to the file length, so an
        // offset past the end sends no chunks.
        val offset = request.optLong("offset").coerceIn(0, file.length())
        socket.send(JSONObject().put("t", "file_start").put("rid", id).put("size", file.length())
            .put("offset", offset).put("name", file.name).put("mime", mimeOf(file.name)))
        file.inputStream().use { input ->
            input.channel.position(offset)
            // Each chunk carries at most 60,000 bytes.
            val buffer = ByteArray(60_000)
            while (true) {
                val length = input.read(buffer)
                if (length < 0) break
                // Locking the socket keeps each chunk whole when other threads write to the same
                // connection.
                if (length > 0) synchronized(socket) { socket.write(3, length, buffer) }
            }
        }
        socket.send(JSONObject().put("t", "file_end").put("rid", id))
    }

    /**
     * The result always echoes the requested path; data is present only when a thumbnail was made
     * and fits within 40,000 bytes.
     */
    fun thumbnail(request: JSONObject): JSONObject {
        if (!Environment.isExternalStorageManager()) throw NoAccess()
        val file = safeFile(request.getString("path"))
        val size = request.optInt("size", 240).coerceIn(64, 512)
        val result = JSONObject().put("path", request.getString("path"))
        val mime = mimeOf(file.name)
        // An exception from any decoder yields a result without data instead of an error.
        val bitmap = runCatching {
            when (kindOf(mime, file.name)) {
                "video" -> ThumbnailUtils.createVideoThumbnail(file, Size(size, size), null)
                "image" -> ThumbnailUtils.createImageThumbnail(file, Size(size, size), null)
                "audio" -> ThumbnailUtils.createAudioThumbnail(file, Size(size, size), null)
                "apk" -> apkIcon(file, size)
                "document" -> if (mime == "application/pdf") pdfPage(file, size) else null
                else -> null
            }
        }.getOrNull() ?: return result
        // Tries JPEG qualities 75, 55 and 35; after 35 the quality drops to 15, which fails the
        // loop test and stops it.
        var quality = 75
        var data: ByteArray
        do {
            val output = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)
            data = output.toByteArray()
            quality -= 20
        } while (data.size > 40_000 && quality > 20)
        bitmap.recycle()
        // If even quality 35 exceeds 40,000 bytes, the image is dropped.
        if (data.size <= 40_000) result.put("data", Base64.encodeToString(data, Base64.NO_WRAP))
        return result
    }

    /**
     * Parses the archive without installing it; pointing the source paths at the file lets
     * loadIcon read the icon from it. The icon is stretched to a square over a white background.
     */
    private fun apkIcon(file: File, size: Int): Bitmap? {
        val manager = context.packageManager
        val info = manager.getPackageArchiveInfo(file.path, 0) ?: return null
        val application = info.applicationInfo ?: return null
        application.sourceDir = file.path
        application.publicSourceDir = file.path
        val icon = application.loadIcon(manager)
        return Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.WHITE)
            icon.setBounds(0, 0, size, size)
            icon.draw(Canvas(this))
        }
    }

    /**
     * Tracks one upload in progress: the stream opens the part file as soon as the object is
     * created, while received and failure are updated from outside this class.
     */
    class Upload(val temp: File, val target: File, val size: Long) {
        val stream = FileOutputStream(temp)
        var received = 0L
        var failure: String? = null
        /**
         * Closing errors are ignored so that the part file is still deleted.
         */
        fun discard() { runCatching { stream.close() }; temp.delete() }
    }

    private data class Listed(val file: File, val directory: Boolean, val modified: Long, val size: Long)
    /**
     * Holds one listing shared across all requests; a new directory read replaces it.
     */
    @Volatile
    var lastListing: FileListing? = null
    var onReceived: ((File) -> Unit)? = null
    /**
     * Keyed by connection, so each socket has at most one upload in progress.
     */
    val uploads = ConcurrentHashMap<FrameWriter, Upload>()
    class NoAccess : Exception()

    companion object {
        val DOCUMENTS = listOf(
            "application/pdf", "application/msword", "application/rtf",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "application/vnd.oasis.opendocument.text", "application/vnd.oasis.opendocument.spreadsheet",
            "application/epub+zip", "application/json", "application/xml"
        )
        val ARCHIVES = listOf(
            "application/zip", "application/x-rar-compressed", "application/vnd.rar",
            "application/x-7z-compressed", "application/x-tar", "application/gzip", "application/x-gzip"
        )

        // Canonicalizing resolves ".." and symbolic links before the prefix check, so
        // "/storage/emulated/0/../../data" becomes "/data" and is rejected.
        fun safeFile(path: String): File {
            val file = File(path).canonicalFile
            if (!file.path.startsWith("/storage/")) throw IllegalArgumentException("outside shared storage")
            if (file.path.contains("/Android/data/") || file.path.contains("/Android/obb/"))
                throw IllegalArgumentException("app-private folder")
            return file
        }

        fun item(file: File) = JSONObject().put("path", file.path).put("name", file.name)
            .put("dir", file.isDirectory).put("size", if (file.isDirectory) 0L else file.length())
            .put("time", file.lastModified()).put("mime", if (file.isDirectory) "" else mimeOf(file.name))
            .put("kind", if (file.isDirectory) "folder" else kindOf(mimeOf(file.name), file.name))

        // Order matters: media prefixes win first, and an .apk name counts as apk even when its
        // MIME type is generic.
        fun kindOf(mime: String, name: String) = when {
            mime.startsWith("image/") -> "image"
            mime.startsWith("video/") -> "video"
            mime.startsWith("audio/") -> "audio"
            mime == "application/vnd.android.package-archive" || name.endsWith(".apk", true) -> "apk"
            mime in ARCHIVES -> "archive"
            mime in DOCUMENTS || mime.startsWith("text/") -> "document"
            else -> "other"
        }

        // A name with no dot gives an empty extension, which maps to application/octet-stream.
        fun mimeOf(name: String): String {
            val extension = name.substringAfterLast('.', "").lowercase()
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "application/octet-stream"
        }

        // Adds " (2)", " (3)" and so on before the extension, so "a.txt" becomes "a (2).txt"; a
        // leading-dot name such as ".rc" has no extension and becomes ".rc (2)".
        fun freeName(directory: File, name: String): File {
            val split = name.lastIndexOf('.')
            val base = if (split > 0) name.substring(0, split) else name
            val extension = if (split > 0) name.substring(split) else ""
            var target = File(directory, name)
            var copy = 2
            while (target.exists()) target = File(directory, "$base ($copy)$extension").also { copy++ }
            return target
        }

        // Scales the first page so its longer side equals size, so a 612x792 page at 240 renders
        // at about 185x240; each side is at least 1 pixel, and a PDF with no pages gives null.
        fun pdfPage(file: File, size: Int): Bitmap? {
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
                PdfRenderer(descriptor).use { renderer ->
                    if (renderer.pageCount == 0) return null
                    renderer.openPage(0).use { page ->
                        val scale = size.toFloat() / maxOf(page.width, page.height)
                        val width = (page.width * scale).toInt().coerceAtLeast(1)
                        val height = (page.height * scale).toInt().coerceAtLeast(1)
                        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
                            eraseColor(Color.WHITE)
                            page.render(this, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        }
                    }
                }
            }
        }
    }
}
