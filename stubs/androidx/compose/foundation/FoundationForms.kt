// Stands for foundation's image and background under the JVM names and compiled call forms that the compiled bodies use.
package androidx.compose.foundation

import androidx.compose.runtime.Composer
import androidx.compose.runtime.call
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.colorOf
import androidx.compose.ui.graphics.painter.Painter

typealias ImageKt = ImageForms

object ImageForms {
    @JvmStatic
    fun background_bw27NRU(modifier: Modifier, color: Any?, shape: Shape) = modifier.background(colorOf(color), shape)

    /** The bitmap image; mask bits 3 and up (alignment, scale, alpha, filter, quality) take their defaults. */
    @JvmStatic
    fun Image_5h_nEew(bitmap: ImageBitmap, contentDescription: String?, modifier: Modifier, composer: Composer,
        changed: Int, defaults: Int) = composer.call { Image(bitmap, contentDescription, modifier) }

    /** The painter image; mask bits 3 and up (alignment, scale, alpha, filter) take their defaults. */
    @JvmStatic
    fun Image(painter: Painter, contentDescription: String?, modifier: Modifier, alignment: Any?, contentScale: Any?,
        alpha: Float, composer: Composer, changed: Int, defaults: Int) =
        composer.call { Image(painter, contentDescription, modifier) }
}
