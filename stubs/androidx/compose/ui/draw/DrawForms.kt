// Stands for ui's clip and alpha modifiers under the file-facade name the compiled bodies use.
package androidx.compose.ui.draw

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape

typealias ClipKt = DrawForms

object DrawForms {
    @JvmStatic
    fun clip(modifier: Modifier, shape: Shape) = modifier.clip(shape)

    @JvmStatic
    fun alpha(modifier: Modifier, alpha: Float) = modifier.alpha(alpha)
}
