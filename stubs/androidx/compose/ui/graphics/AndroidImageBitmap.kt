// Stands for Android Compose's bitmap bridge: an android.graphics.Bitmap as a Compose ImageBitmap.
package androidx.compose.ui.graphics

import android.graphics.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo

/** The image bitmap that [asImageBitmap] gives; the compiled bodies cast to this name. */
typealias AndroidImageBitmap = ImageBitmap

/** Copies the bitmap's pixels into an image that Compose can draw. */
fun Bitmap.asImageBitmap(): ImageBitmap {
    val pixels = IntArray(width * height)
    getPixels(pixels, 0, width, 0, 0, width, height)
    val bytes = ByteArray(pixels.size * 4)
    for (i in pixels.indices) {
        val argb = pixels[i]
        bytes[4 * i] = argb.toByte()
        bytes[4 * i + 1] = (argb shr 8).toByte()
        bytes[4 * i + 2] = (argb shr 16).toByte()
        bytes[4 * i + 3] = (argb ushr 24).toByte()
    }
    val info = ImageInfo(width, height, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL)
    return Image.makeRaster(info, bytes, width * 4).toComposeImageBitmap()
}
