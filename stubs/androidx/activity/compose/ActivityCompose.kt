// Stands for androidx.activity's Compose bridge: setContent (hosted in an ImageComposeScene), BackHandler and result launchers.
package androidx.activity.compose

import android.content.Context
import android.content.ContextWrapper
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.unit.Density

/**
 * Hosts [content] as this activity's screen, in a scene of the display's size and density with the
 * activity's context, configuration and resources; a second call replaces the first.
 */
@Suppress("UNUSED_PARAMETER")
fun ComponentActivity.setContent(parent: CompositionContext? = null, content: @Composable () -> Unit) {
    composeScene?.close()
    val metrics = resources.displayMetrics
    val activity = this
    composeScene = ImageComposeScene(metrics.widthPixels, metrics.heightPixels, Density(metrics.density)) {
        CompositionLocalProvider(
            LocalContext provides activity,
            LocalConfiguration provides activity.resources.configuration,
            LocalResources provides activity.resources,
            content = content,
        )
    }
}

internal fun Context.findActivity(): ComponentActivity {
    var context = this
    while (context !is ComponentActivity) context = (context as ContextWrapper).baseContext
    return context
}

/** Takes back presses while [enabled]. */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val currentOnBack by rememberUpdatedState(onBack)
    val callback = remember {
        object : OnBackPressedCallback(enabled) {
            override fun handleOnBackPressed() = currentOnBack()
        }
    }
    SideEffect { callback.isEnabled = enabled }
    val dispatcher = LocalContext.current.findActivity().onBackPressedDispatcher
    DisposableEffect(dispatcher) {
        dispatcher.addCallback(callback)
        onDispose { callback.remove() }
    }
}

/** Starts the activity of its contract and hands the parsed result to the composable's callback. */
class ManagedActivityResultLauncher<I, O> internal constructor(
    private val activity: ComponentActivity,
    val contract: ActivityResultContract<I, O>,
    private val onResult: () -> (O) -> Unit,
) {
    fun launch(input: I) = activity.launchForResult(contract, input) { onResult()(it) }
}

@Composable
fun <I, O> rememberLauncherForActivityResult(contract: ActivityResultContract<I, O>, onResult: (O) -> Unit):
    ManagedActivityResultLauncher<I, O> {
    val currentOnResult = rememberUpdatedState(onResult)
    val activity = LocalContext.current.findActivity()
    return remember(contract) { ManagedActivityResultLauncher(activity, contract) { currentOnResult.value } }
}
