// Stands for androidx.activity's ComponentActivity (back dispatch, activity results and permission requests, the hosted Compose scene) and enableEdgeToEdge.
package androidx.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import androidx.compose.ui.ImageComposeScene
import java.util.concurrent.CopyOnWriteArrayList

/** Something that can be cancelled, such as a back callback's registration. */
fun interface Cancellable {
    fun cancel()
}

/** A back action that is only offered while [isEnabled]. */
abstract class OnBackPressedCallback(enabled: Boolean) {
    internal var dispatcher: OnBackPressedDispatcher? = null
    val cancellables = CopyOnWriteArrayList<Cancellable>()

    var isEnabled: Boolean = enabled
        set(value) {
            field = value
            dispatcher?.updateEnabledCallbacks()
        }

    abstract fun handleOnBackPressed()

    /** Takes this callback off its dispatcher. */
    fun remove() = cancellables.forEach { it.cancel() }
}

/** Hands a back press to the newest enabled callback, or else to [fallback]. */
class OnBackPressedDispatcher(private val fallback: Runnable?) {
    private val callbacks = ArrayDeque<OnBackPressedCallback>()
    private var hasEnabled = false

    fun addCallback(callback: OnBackPressedCallback) {
        callbacks.addLast(callback)
        callback.dispatcher = this
        callback.cancellables.add(Cancellable {
            callbacks.remove(callback)
            callback.dispatcher = null
            updateEnabledCallbacks()
        })
        updateEnabledCallbacks()
    }

    fun hasEnabledCallbacks() = hasEnabled

    fun updateEnabledCallbacks() {
        hasEnabled = callbacks.any { it.isEnabled }
    }

    fun onBackPressed() {
        val callback = callbacks.lastOrNull { it.isEnabled }
        if (callback != null) callback.handleOnBackPressed() else fallback?.run()
    }
}

/** An activity that dispatches back presses, routes activity results to launchers and hosts Compose content. */
open class ComponentActivity : Activity() {
    val onBackPressedDispatcher = OnBackPressedDispatcher { super.onBackPressed() }

    /** The scene that setContent hosts this activity's content in; it renders and takes pointer input. */
    var composeScene: ImageComposeScene? = null
        internal set

    private val pendingResults = HashMap<Int, (Int, Intent?) -> Unit>()
    private var nextRequestCode = 0x10000

    @Deprecated("Back presses go through onBackPressedDispatcher")
    override fun onBackPressed() = onBackPressedDispatcher.onBackPressed()

    /** Starts [contract]'s activity for [input], or asks Android for its permissions; the result goes to [onResult] once. */
    internal fun <I, O> launchForResult(contract: ActivityResultContract<I, O>, input: I, onResult: (O) -> Unit) {
        val synchronous = contract.getSynchronousResult(this, input)
        if (synchronous != null) {
            onResult(synchronous.value)
            return
        }
        val requestCode = nextRequestCode++
        pendingResults[requestCode] = { resultCode, data -> onResult(contract.parseResult(resultCode, data)) }
        val intent = contract.createIntent(this, input)
        // Permissions are asked of Android itself; their answer comes to onRequestPermissionsResult.
        if (intent.action == RequestMultiplePermissions.ACTION_REQUEST_PERMISSIONS) {
            requestPermissions(intent.getStringArrayExtra(RequestMultiplePermissions.EXTRA_PERMISSIONS) ?: arrayOf(), requestCode)
        } else {
            startActivityForResult(intent, requestCode)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val pending = pendingResults.remove(requestCode)
        if (pending == null) return super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        pending(
            RESULT_OK,
            Intent().putExtra(RequestMultiplePermissions.EXTRA_PERMISSIONS, permissions)
                .putExtra(RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS, grantResults),
        )
    }

    @Deprecated("Results go to the launcher that asked for them")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val pending = pendingResults.remove(requestCode)
        if (pending != null) pending(resultCode, data) else super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        composeScene?.close()
        composeScene = null
        super.onDestroy()
    }
}

/** Draws the activity behind transparent system bars. */
fun ComponentActivity.enableEdgeToEdge() {
    window.setDecorFitsSystemWindows(false)
    window.statusBarColor = Color.TRANSPARENT
    window.navigationBarColor = Color.TRANSPARENT
}
