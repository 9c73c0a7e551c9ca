package app.zenvavan.protocol

/**
 * Marks in the system log lines that the engine sends the app after a loss.
 */
object SystemLogFilter {
    /** Ends a line that the engine found to tell of another adb client restarting adbd. */
    const val ANOTHER_CLIENT = " [another adb client]"
}
