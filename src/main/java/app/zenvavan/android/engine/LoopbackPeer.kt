package app.zenvavan.android.engine

import java.io.File
import java.net.Socket

/**
 * Finds the uid of a client connected to our loopback socket: the client's
 * side of the connection in `/proc/net/tcp` (or `tcp6`) has the client's port
 * as local port and ours as remote port, and its uid column names the client.
 */
object LoopbackPeer {

    /**
     * Tables are checked in this order, and the first matching connection wins.
     */
    private val TABLES = listOf("/proc/net/tcp", "/proc/net/tcp6")

    /** `0100007F` is v4 127.0.0.1 and `00000000000000000000000001000000` v6 ::1 — little-endian words. */
    private val LOOPBACK = setOf(
        "0100007F",
        "0000000000000000FFFF00000100007F",
        "00000000000000000000000001000000",
    )

    private val WHITESPACE = Regex("\\s+")

    private fun isLoopback(addrPort: String, port: Int): Boolean {
        // Address and port are both hex, separated by ':'.
        val addr = addrPort.substringBefore(':')
        // Ports are hex in the tables, e.g. "0100007F:1F90" is port 8080. The address must equal a
        // LOOPBACK entry exactly.
        return addrPort.substringAfter(':').toIntOrNull(16) == port && addr in LOOPBACK
    }

    /**
     * The uid of the established loopback connection going from [clientPort]
     * to [listenerPort], or null if there is none in [lines].
     */
    fun find(lines: List<String>, clientPort: Int, listenerPort: Int): Int? =
        lines.asSequence()
            .drop(1)
            .map { it.trim().split(WHITESPACE) }
            // Column 3 is the state; "01" is ESTABLISHED.
            .filter { it.size > 7 && it[3] == "01" && isLoopback(it[1], clientPort) && isLoopback(it[2], listenerPort) }
            .firstOrNull()?.get(7)?.toIntOrNull()

    /**
     * Check both tables — a client arriving over ::1 is in the other one.
     */
    fun of(socket: Socket): Result {
        var readableAny = false
        for (table in TABLES) {
            // An unreadable table is skipped rather than failing, since the other table may still
            // hold the connection.
            val lines = try {
                File(table).readLines()
            } catch (_: Throwable) {
                null
            } ?: continue
            readableAny = true
            // socket.port is the client's port and localPort ours. In the client's row these are
            // its local and remote ports, matching find's argument order.
            find(lines, socket.port, socket.localPort)?.let { return Result.Uid(it) }
        }
        // A readable table without the connection means a missing peer;
        // no readable table at all means it can't be told.
        return if (readableAny) Result.Missing else Result.Unreadable
    }

    sealed interface Result {
        data class Uid(val uid: Int) : Result

        /** A table was readable, but the connection isn't in it. */
        data object Missing : Result

        /** No table could be read. */
        data object Unreadable : Result
    }
}
