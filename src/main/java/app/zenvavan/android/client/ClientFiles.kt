/*
 * Moves files and thumbnails from the phone over connections made by PhoneKey.open(), each kept
 * open by a ping thread. A download opens its own connection and reads frames inline on the
 * caller's thread until an end or error message arrives. Thumbnails and other requests share one
 * long-lived connection, whose reader thread matches each JSON reply to a waiting future by its
 * rid. Decoded thumbnails are kept in a byte-limited LRU cache.
 */
package app.zenvavan.android.client

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.LruCache

import app.zenvavan.protocol.Frame
import app.zenvavan.protocol.FrameReader
import app.zenvavan.protocol.FrameWriter

import java.io.IOException
import java.io.OutputStream
import java.net.Socket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger

import kotlin.concurrent.thread

import org.json.JSONObject

/**
 * File access over a dedicated socket: thumbnail/download.
 */
object ClientFiles {
    /**
     * One counter serves both download ids ("d1", "d2", …) and request ids ("r3", …), so ids never
     * repeat within the process.
     */
    val rids = AtomicInteger()

    /** Thumbnail cache; the LRU limit is bytes. */
    val thumbnails = object : LruCache<String, Bitmap>(24 * 1024 * 1024) {
        // Size is counted in bitmap bytes, so 24 MiB holds about 109 thumbnails of 240×240
        // ARGB_8888, each 230,400 bytes.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    /**
     * Volatile so a connection stored by one thread is seen by others.
     */
    @Volatile var browse: Connection? = null

    /** Download a file from the phone; [sink] accepts bytes. */
    fun fetch(file: RemoteFile, sink: OutputStream, progress: (Float) -> Unit, cancelled: () -> Boolean) {
        // Each download gets its own connection, closed in finally whether it ends, fails or is
        // cancelled.
        val conn = PhoneKey.open()
        conn.startPinger()
        try {
            val rid = "d" + rids.incrementAndGet()
            // The listing size is used until a file_start message replaces it.
            var total = file.size
            conn.writer.send(JSONObject().put("t", "file_get").put("rid", rid).put("path", file.path))
            var received = 0L
            var lastReport = 0L
            while (!cancelled()) {
                when (val frame = conn.reader.read()) {
                    is Frame.Data -> {
                        sink.write(frame.bytes)
                        received += frame.bytes.size
                        val now = System.currentTimeMillis()
                        // Progress is reported at most once every 100 ms; with a total of 0 it
                        // reports 0f until file_end reports 1f.
                        if (now - lastReport > 100) {
                            lastReport = now
                            progress(if (total > 0) received.toFloat() / total else 0f)
                        }
                    }
                    is Frame.Json -> {
                        val msg = frame.message
                        when (msg.optString("t")) {
                            "file_start" -> total = msg.optLong("size", total)
                            "file_end" -> {
                                progress(1f)
                                return
                            }
                            "error" -> throw FileError(msg.optString("code"), msg.optString("msg"))
                        }
                    }
                    else -> {}
                }
            }
            // Cancellation is checked only between frames, so a blocked read delays it until the
            // next frame arrives.
            throw IOException("cancelled")
        } finally {
            conn.close()
        }
    }

    /**
     * Shared connection for requests, kept alive between them.
     */
    @Synchronized
    fun browseConnection(): Connection {
        // Synchronized so callers arriving together share one connection instead of each opening
        // one.
        browse?.takeIf { it.alive }?.let { return it }
        val conn = PhoneKey.open()
        conn.startPinger()
        // The reader thread only routes JSON replies; binary frames are dropped.
        thread(isDaemon = true, name = "files-reader") {
            try {
                while (conn.alive) {
                    when (val frame = conn.reader.read()) {
                        is Frame.Json -> {
                            val msg = frame.message
                            val rid = msg.optString("rid")
                            if (rid.isNotEmpty()) {
                                // A reply whose rid is no longer registered, for example after its
                                // request timed out, is dropped.
                                conn.waiting[rid]?.complete(msg)
                            } else if (msg.optString("t") == "error") {
                                // An error without a rid completes every pending request;
                                // request() turns it into a FileError.
                                conn.waiting.values.forEach { it.complete(msg) }
                            }
                        }
                        else -> {}
                    }
                }
            } catch (e: Exception) {
                // A read failure fails every pending request, and the finally block marks the
                // connection dead so the next browseConnection() opens a new one.
                conn.waiting.values.forEach { it.completeExceptionally(IOException(e.message)) }
            } finally {
                conn.close()
            }
        }
        browse = conn
        return conn
    }

    /** File thumbnail, cached. Call from a background thread. */
    fun thumbnail(file: RemoteFile): Bitmap? {
        // Including the modification time in the key makes a changed file get a new thumbnail.
        val key = "${file.path}|${file.time}"
        thumbnails.get(key)?.let { return it }
        val reply = runCatching {
            browseConnection()
                .request(JSONObject().put("t", "file_thumb").put("path", file.path).put("size", 240), 20_000)
        }.getOrNull()
        // Any failure, or a reply without data, returns null and caches nothing, so a later call
        // tries again.
        val encoded = reply?.optString("data")?.takeIf { it.isNotEmpty() } ?: return null
        val bytes = Base64.decode(encoded, Base64.DEFAULT)
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        thumbnails.put(key, bitmap)
        return bitmap
    }

    class Connection(
        val socket: Socket,
        val reader: FrameReader,
        val writer: FrameWriter,
        val uploads: Boolean,
    ) {
        val waiting = ConcurrentHashMap<String, CompletableFuture<JSONObject>>()
        @Volatile var alive = true

        /** Send a JSON request and wait for the reply with the same rid. */
        fun request(payload: JSONObject, timeoutMillis: Long): JSONObject {
            val rid = "r${rids.incrementAndGet()}"
            val future = CompletableFuture<JSONObject>()
            // The future is registered before sending so a fast reply cannot arrive before anyone
            // is waiting for it.
            waiting[rid] = future
            return try {
                // Writes are serialized on the writer because the ping thread sends on the same
                // stream.
                synchronized(writer) { writer.send(payload.put("rid", rid)) }
                val reply = future.get(timeoutMillis, TimeUnit.MILLISECONDS)
                if (reply.optString("t") == "error") throw FileError(reply.optString("code"), reply.optString("msg"))
                reply
            } catch (e: ExecutionException) {
                // A failure from the reader thread arrives wrapped and is unwrapped to its
                // IOException.
                throw (e.cause as? IOException) ?: IOException(e.cause)
            } catch (e: TimeoutException) {
                throw IOException("no answer")
            } finally {
                // The rid is removed on every path, so late replies are dropped.
                waiting.remove(rid)
            }
        }

        /** Read JSON messages until the expected type is reached. */
        fun await(type: String): JSONObject {
            while (true) {
                // Reads from the reader on the calling thread and skips binary frames and other
                // message types.
                val msg = (reader.read() as? Frame.Json)?.message ?: continue
                when (msg.optString("t")) {
                    type -> return msg
                    "error" -> throw FileError(msg.optString("code"), msg.optString("msg"))
                }
            }
        }

        fun startPinger() {
            thread(isDaemon = true, name = "files-ping") {
                try {
                    while (alive) {
                        // Sleeps before each ping, so the first goes out 5 s after start; a failed
                        // send closes the connection.
                        Thread.sleep(5000)
                        synchronized(writer) { writer.send("ping") }
                    }
                } catch (e: Exception) {
                    close()
                }
            }
        }

        fun close() {
            // Clearing alive stops the ping and reader loops, and closing the socket unblocks a
            // pending read.
            alive = false
            runCatching { socket.close() }
        }
    }
}
