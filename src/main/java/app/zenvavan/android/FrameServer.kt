package app.zenvavan.android

import android.util.Log
import app.zenvavan.protocol.Frame
import app.zenvavan.protocol.FrameReader
import app.zenvavan.protocol.FrameWriter
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Accepts framed connections on [port] and keeps at most one connection per slot.
 */
abstract class FrameServer(
    val name: String,
    val port: Int,
    val bindAddress: InetAddress?
) {

    /**
     * Closes sockets after a short delay
     */
    companion object {
        /**
         * One daemon thread shared by every server schedules all delayed closes, so it never keeps
         * the process alive on its own.
         */
        val closer: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "zenvavan-closer").apply {
                isDaemon = true
            }
        }
    }

    /** Returns true when a connection that arrived on [address] may be served */
    open fun acceptsOn(address: InetAddress): Boolean = true

    /** Hook for admitting a hello; null by default. */
    open fun admit(hello: JSONObject): Pair<String, String>? = null

    /** Your handshake, e.g. check identity. Returns why the hello is refused, or null to admit it. */
    abstract fun authenticate(hello: JSONObject): String?

    /**
     * Sets up the secure channel; returns why it failed, or null
     * */
    abstract fun secure(hello: JSONObject, reader: FrameReader, writer: FrameWriter, addr: InetAddress): String?


    abstract fun onConnected(slot: String, hello: JSONObject, writer: FrameWriter)
    abstract fun onDisconnected(slot: String)
    abstract fun onReplaced(writer: FrameWriter)

    /** Map an incoming hello to a slot. Defaults to "main" */
    open fun slotOf(hello: JSONObject): String = "main"

    /** Handles a JSON message from a connected slot */
    abstract fun onJson(slot: String, msg: JSONObject)

    /** Handles audio samples received from a client */
    abstract fun onAudio(samples: ShortArray)

    /** Receives binary data for a slot */
    open fun onData(slot: String, body: ByteArray) {}

    /** Tells where the client of [slot] connects from */
    open fun onPeerAddress(slot: String, address: InetAddress) {}

    /** The listening socket */
    @Volatile private var server: ServerSocket? = null

    /** Set to true to stop accepting; a new start clears it */
    @Volatile private var closed = false

    fun start() {
        closed = false
        thread(name = name + "-accept", isDaemon = true) {
            var ss: ServerSocket? = null
            try {
                // The backlog is 4, so at most 4 connections wait to be accepted.
                ss = ServerSocket(port, 4, bindAddress)
                server = ss
                bindError = null
            } catch (e: Throwable) {
                bindError = "Couldn't open the $name port: ${e.message}"
            }
            while (ss != null && !closed) {
                try {
                    take(ss.accept())
                } catch (e: Throwable) {
                    // A failed accept ends the loop for good, including the failure that closing
                    // the listening socket causes.
                    Log.w("Zenvavan", "$name accept stopped: $e")
                    break
                }
            }
            try {
                ss?.close()
            } catch (e: Throwable) {  // Probably closed
            }
        }
    }

    /** Stops accepting and ends every connection, e.g. when the service stops. */
    fun stop() {
        closed = true
        runCatching { server?.close() }
        disconnectAll()
    }

    /** Open handshakes per peer address */
    private val handshaking = HashMap<InetAddress, Int>()

    /** One accepted socket and the frames waiting to be written to it */
    class Connection(
        val socket: Socket,
        val writer: FrameWriter
    ) {
        /** Why the connection ended, when known */
        @Volatile
        var why: String? = null
        val queue = LinkedBlockingDeque<Entry>()

        enum class Kind { AUDIO, MESSAGE, BULK }

        class Entry(
            val kind: Kind,
            val write: (FrameWriter) -> Unit
        )

        /** Room for bulk frames not yet written */
        val bulkRoom = Semaphore(3)

        // Nothing is queued once the socket is closed, so a caller after a disconnect loses the
        // frame without an error.
        fun enqueue(kind: Kind, write: (FrameWriter) -> Unit) {
            if (socket.isClosed) return
            // At most 5 audio frames wait; the oldest one is dropped
            if (kind == Kind.AUDIO && queue.count { it.kind == Kind.AUDIO } >= 5)
                queue.firstOrNull { it.kind == Kind.AUDIO }?.let(queue::remove)
            queue.put(Entry(kind, write))
        }

        /** Writes queued frames until the socket closes */
        fun pump() {
            try {
                while (!socket.isClosed) {
                    // The one-second poll lets the pump notice a closed socket within about a
                    // second even when nothing is queued.
                    val entry = queue.poll(1, TimeUnit.SECONDS) ?: continue
                    // Room is given back when the bulk entry is taken off the queue, before it is
                    // written. So at most 3 bulk frames wait in the queue.
                    if (entry.kind == Kind.BULK) bulkRoom.release()
                    entry.write(writer)
                }
            } catch (e: Throwable) {
                Log.w("Zenvavan", "write failed: $e")
                close()
            }
        }

        fun close() {
            try {
                socket.close()
            } catch (_: Throwable) {
            }
        }

        /** Closes the connection and records why */
        fun finish(why: String) {
            this.why = why
            close()
        }
    }

    val endReasons = ConcurrentHashMap<String, String>()

    /**
     * True when any slot that PermissionHelp.isMain accepts has a connection.
     */
    val connected: Boolean
        get() = synchronized(slots) { slots.keys.any { isMain(it) } }

    fun isConnected(slot: String): Boolean = synchronized(slots) { slots.containsKey(slot) }

    fun disconnect(slot: String) {
        // The lookup holds the lock, but finish runs outside it, once the frames already queued
        // for the slot are written.
        val conn = synchronized(slots) { slots[slot] } ?: return
        conn.enqueue(Connection.Kind.MESSAGE) { conn.finish("ended by this phone") }
    }

    fun disconnectAll(farewell: JSONObject? = null) {
        /**
         * Send the farewell to each connection, then end it */
        val bye = farewell?.toString()
        // The snapshot is taken under the lock, and enqueueing and finishing run outside it; each
        // connection is finished once the frames queued before it, the farewell last, are written.
        for (conn in synchronized(slots) { slots.values.toList() }) {
            if (bye != null)
                conn.enqueue(Connection.Kind.MESSAGE) { writer -> writer.sendJson(bye) }
            conn.enqueue(Connection.Kind.MESSAGE) { conn.finish("ended by this phone") }
        }
    }

    open val readTimeoutMs: Int
        get() = 0

    /** Why the server port couldn't be opened */
    @Volatile var bindError: String? = null
        private set

    /**
     * Allows at most 8 open handshakes in total and 4 per address
     * */
    fun take(s: Socket) {
        // The handshake count is keyed by the peer address. For example, a fifth open handshake
        // from one address is refused, and so is a ninth from all addresses together.
        val addr = s.inetAddress
        val local = s.localAddress
        var armed = false
        // When acceptsOn rejects the local address, armed stays false and the socket is closed
        // without counting a handshake.
        if (acceptsOn(local)) synchronized(handshaking) {
            if (handshaking.values.sum() < 8 && (handshaking[addr] ?: 0) < 4) {
                handshaking[addr] = (handshaking[addr] ?: 0) + 1
                armed = true
            }
        }
        if (!armed) {
           try {
            s.close()
           }catch (_: Throwable) {}
            return
        }
        try {
            thread(name = name + "-conn", isDaemon = true) {
                var intact = false
                var handshakeOpen = true
                var conn: Connection? = null
                var slotName: String? = null
                var ended: String? = null
                try {
                    // A hello or secure step that stalls for 10 s makes the read fail, which ends
                    // the thread.
                    s.soTimeout = 10000
                    val reader = FrameReader(s.getInputStream())
                    val writer = FrameWriter(s.getOutputStream())
                    var hello = (reader.read() as? Frame.Json)?.message ?: return@thread
                    var reject = authenticate(hello)
                    val slot = slotOf(hello)
                    if (reject == null)
                        reject = secure(hello, reader, writer, addr)
                    // The count is released before the reply, so a refused or slow client does not
                    // keep holding one of the 8 handshakes.
                    endHandshake(addr)
                    handshakeOpen = false
                    if (reject != null) {
                        writer.sendJson(JSONObject().put("t", "reject").put("why", reject).toString())
                        return@thread
                    }
                    // A peer that got through the handshake may still be turned away, e.g. without a licence.
                    val refusal = admit(hello)
                    if (refusal != null) {
                        writer.send("error", "code" to refusal.first, "msg" to refusal.second)
                        return@thread
                    }
                    // After the handshake the timeout becomes readTimeoutMs. Its default of 0
                    // means reads never time out.
                    s.soTimeout = readTimeoutMs
                    val fresh = Connection(s, writer)
                    conn = fresh
                    // Putting the new connection in the slot and taking out the old one is a
                    // single step under the lock. The old one is told through onReplaced and
                    // finished outside the lock, once the frames already queued for it are written.
                    val previous = synchronized(slots) { slots.put(slot, fresh) }
                    slotName = slot
                    previous?.enqueue(Connection.Kind.MESSAGE) { onReplaced(it); previous.finish("superseded by the same device") }
                    // A stale end reason for this slot is dropped once a new connection owns it.
                    endReasons.remove(slot)
                    thread(name = name + "-send", isDaemon = true) { fresh.pump() }
                    onConnected(slot, hello, writer)
                    onPeerAddress(slot, addr)
                    // The loop also stops once the shared closer has been shut down or this server
                    // is closed.
                    while (!closer.isShutdown && !closed && !s.isClosed) {
                        val frame = try {
                            reader.read()
                        } catch (_: Throwable) {
                            null
                        } ?: break
                        // Data and audio come as frames of their own type.
                        if (frame is Frame.Data) onData(slot, frame.bytes)
                        if (frame is Frame.Audio) onAudio(frame.pcm)
                        hello = (frame as? Frame.Json)?.message ?: continue
                        when (hello.optString("t")) {
                            "bye" -> {
                                ended = "ended by the client"
                                break
                            }

                            "ping" -> fresh.enqueue(Connection.Kind.MESSAGE) {
                                it.sendJson(JSONObject().put("t", "pong").toString())
                            }
                            "pong" -> {}
                            else -> onJson(slot, hello)
                        }
                    }
                    // This is reached only when the loop exits without an exception. It picks the
                    // shorter close delay below.
                    intact = true
                } catch (e: Throwable) {
                    Log.w("Zenvavan", "$name connection dropped: $e")
                } finally {
                    // This covers an exception thrown before the count was released on the normal
                    // path.
                    if (handshakeOpen) endHandshake(addr)
                    val done = conn
                    val slot = slotName
                    if (done != null && slot != null) {
                        // A newer connection owns the slot now; only the current one reports the end
                        val current = synchronized(slots) {
                            // The check compares identity, so a connection that has been
                            // superseded leaves the newer owner's entry and callbacks alone.
                            if (slots[slot] === done) {
                                slots.remove(slot)
                                true
                            } else false
                        }
                        if (current) {
                            // A reason set by this side comes first, then a "bye" from the client,
                            // and otherwise "connection lost".
                            endReasons[slot] = done.why ?: ended ?: "connection lost"
                            try {
                                onDisconnected(slot)
                            } catch (e: Throwable) {
                                Log.w("Zenvavan", "$name disconnect failed: $e")
                            }
                        }
                    }
                    try {
                        // Closing later gives the send thread 1 s (2 s after an error) to write
                        // frames still queued. Once the closer is shut down, the socket is closed
                        // at once.
                        if (!closer.isShutdown)
                            closer.schedule(
                                Runnable {
                                    try {
                                        s.close()
                                    } catch (_: Throwable) {
                                    }
                                },
                                if (intact) 1L else 2L,
                                TimeUnit.SECONDS)
                        else
                            s.close()
                    } catch (e: Throwable) {
                        Log.e("Zenvavan", "Problem when ending connection ${e.message}")
                    }
                }
            }
        } catch (e: Throwable) {
            // Starting the connection thread failed, so the handshake counted above is released
            // here.
            Log.w("Zenvavan", "$name connection dropped: $e")
            endHandshake(addr)
            try {
                s.close()
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * One connection per slot.
     */
    val slots = LinkedHashMap<String, Connection>()

    @Volatile var audioSlot = "main"

    /** Sends a JSON text to a slot; bulk messages wait up to 5 s for room in the queue. */
    fun sendText(slot: String, text: String, bulk: Boolean = false) {
        // Text for a slot with no connection is dropped.
        val conn = synchronized(slots) { slots[slot] } ?: return
        if (!bulk) {
            conn.enqueue(Connection.Kind.MESSAGE) { it.sendJson(text) }
            return
        }
        val broadcast = { w: FrameWriter -> w.sendJson(text) }
        if (conn.socket.isClosed) return
        // An interrupted wait counts as a timeout.
        val done = runCatching { conn.bulkRoom.tryAcquire(5000L, TimeUnit.MILLISECONDS) }.getOrDefault(false)
        if (done)
            conn.enqueue(Connection.Kind.BULK, broadcast)
        else {
            // An earlier reason is kept. Closing makes the pump stop and the reader fail.
            if (conn.why == null) conn.why = "the client took no sync data for 5 s"
            conn.close()
        }
    }

    fun send(slot: String, message: JSONObject, bulk: Boolean = false) {
        sendText(slot, message.toString(), bulk)
    }

    fun sendAudio(samples: ShortArray) {
        val conn = synchronized(slots) { slots[audioSlot] } ?: return
        // The copy lets the caller reuse its buffer while the frame is still waiting in the queue.
        val copy = samples.copyOf()
        conn.enqueue(Connection.Kind.AUDIO) { writer -> writer.sendAudio(copy) }
    }

    /** Sends a message to every main slot. */
    fun send(message: JSONObject) {
        val text = message.toString()
        for (conn in (synchronized(slots) {
            slots.filterKeys { isMain(it) }.values.toList()
        }))
            conn.enqueue(Connection.Kind.MESSAGE) { it.sendJson(text) }
    }

    fun send(t: String, vararg extra: Pair<String, Any?>) {
       // If building the message throws, nothing is sent.
       runCatching {
            val m = JSONObject().put("t", t)
            for ((k, v) in extra)   // a null value is kept as JSONObject.NULL instead of dropping the key
                m.put(k, v ?: JSONObject.NULL)
            m
        }.getOrNull()?.let { send(it) }
    }

    /** Ends one open handshake for [address] */
    fun endHandshake(address: InetAddress) {
        synchronized(handshaking) {
            // Releasing a handshake for an address with no open handshakes does nothing.
            val n = handshaking[address] ?: return
            if (n > 1) handshaking[address] = n - 1 else handshaking.remove(address)
        }
    }
}
