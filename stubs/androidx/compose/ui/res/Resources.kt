// Stands for Android Compose's resource readers (strings, plurals and drawables from the app's resources).
package androidx.compose.ui.res

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalResources

@Composable
fun stringResource(id: Int): String {
    LocalConfiguration.current
    return LocalResources.current.getString(id)
}

@Composable
fun stringResource(id: Int, vararg formatArgs: Any): String {
    LocalConfiguration.current
    return LocalResources.current.getString(id, *formatArgs)
}

@Composable
fun pluralStringResource(id: Int, count: Int, vararg formatArgs: Any): String {
    LocalConfiguration.current
    return LocalResources.current.getQuantityString(id, count, *formatArgs)
}

/** A bitmap drawable of the app's resources, decoded once per id. */
@Composable
fun painterResource(id: Int): Painter {
    val resources = LocalResources.current
    return remember(id) {
        val bytes = resources.openRawResource(id).use { it.readBytes() }
        BitmapPainter(org.jetbrains.skia.Image.makeFromEncoded(bytes).toComposeImageBitmap())
    }
}
