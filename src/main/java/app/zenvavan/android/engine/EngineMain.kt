package app.zenvavan.android.engine

import java.io.File
import kotlin.system.exitProcess

/**
 * Engine entry point for a process started outside the app, e.g. under
 * `app_process`. The token comes from the first argument, or else from the
 * token file in the app's external files dir.
 */
object EngineMain {

    const val NO_TOKEN = "No engine token"

    /** Token file in the app's external files dir, read when no argument is given. */
    private const val TOKEN_FILE =
        "/storage/emulated/0/Android/data/app.zenvavan.android/files/engine.token"

    @JvmStatic
    fun main(args: Array<String>) {
        // An argument takes precedence, so the file is only read when no argument is given.
        val token = args.firstOrNull() ?: try {
            File(TOKEN_FILE)
                .takeIf { it.exists() }
                ?.readText()
                ?.trim()
        } catch (e: Throwable) {
            // Any failure to read the file counts as no token.
            null
        }
        // A token file that is empty or only whitespace after trimming is rejected like a missing
        // one, with exit status 1.
        if (token.isNullOrEmpty()) {
            System.err.println("$NO_TOKEN: open the Zenvavan app once, or pass the token as an argument.")
            exitProcess(1)
        }

        System.err.println("Zenvavan engine starting (uid ${android.os.Process.myUid()})")
        // Exit status 2 marks a failure after startup, distinct from status 1 for a missing token.
        try {
            EngineClient(null, token).runForever()
        } catch (e: Throwable) {
            System.err.println("Zenvavan engine stopped: $e")
            e.printStackTrace()
            exitProcess(2)
        }
    }
}
