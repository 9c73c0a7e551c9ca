// Stands for androidx.profileinstaller's writeProfile (under the class name Encoding, as the app calls it) and its direct executor.
package androidx.profileinstaller

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.concurrent.Executor

/** Receives the installer's result codes. */
fun interface DiagnosticsCallback {
    fun onResultReceived(code: Int, data: Any?)
}

object Encoding {
    const val RESULT_INSTALL_SUCCESS = 1
    const val RESULT_ALREADY_INSTALLED = 2
    const val RESULT_BASELINE_PROFILE_NOT_FOUND = 6
    const val RESULT_IO_EXCEPTION = 7

    @JvmField
    val EMPTY_DIAGNOSTICS = DiagnosticsCallback { _, _ -> }

    /**
     * Copies the app's baseline profile (assets/dexopt/baseline.prof) into the runtime's current
     * profile of this package, unless it is there already ([force] copies it again).
     */
    @JvmStatic
    fun writeProfile(context: Context, executor: Executor, diagnostics: DiagnosticsCallback, force: Boolean) {
        val profile = try {
            context.assets.open("dexopt/baseline.prof").use { it.readBytes() }
        } catch (e: IOException) {
            executor.execute { diagnostics.onResultReceived(RESULT_BASELINE_PROFILE_NOT_FOUND, e) }
            return
        }
        val target = File("/data/misc/profiles/cur/0/${context.packageName}/primary.prof")
        val code = try {
            if (!force && target.exists() && target.readBytes().contentEquals(profile)) RESULT_ALREADY_INSTALLED
            else {
                target.writeBytes(profile)
                RESULT_INSTALL_SUCCESS
            }
        } catch (e: IOException) {
            RESULT_IO_EXCEPTION
        }
        executor.execute { diagnostics.onResultReceived(code, null) }
    }
}

/** The installer's executor that runs each task at once on the calling thread. */
@Suppress("ClassName")
class `ProfileInstallReceiver$$ExternalSyntheticLambda0` : Executor {
    override fun execute(command: Runnable) = command.run()
}
