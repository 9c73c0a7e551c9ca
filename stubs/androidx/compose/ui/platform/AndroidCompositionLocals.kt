// Stands for Android Compose's composition locals of the hosting Android context (LocalContext, LocalConfiguration, LocalResources).
package androidx.compose.ui.platform

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }

/**
 * Android Compose gives this local neverEqualPolicy, but here an equal configuration does not
 * notify readers.
 */
val LocalConfiguration = compositionLocalOf<Configuration> { error("CompositionLocal LocalConfiguration not present") }

val LocalResources = staticCompositionLocalOf<Resources> { error("CompositionLocal LocalResources not present") }

typealias AndroidCompositionLocals_androidKt = AndroidCompositionLocals

object AndroidCompositionLocals {
    @JvmStatic
    val LocalResources get() = androidx.compose.ui.platform.LocalResources
}
