package app.zenvavan.android.ui

import androidx.compose.ui.graphics.Color

/** The app's brand colours: the themes' primary and error, and the gradient of avatars and cards. */
object Brand {
    val Primary = Color(0xFF7C3AED)
    val Indigo = Color(0xFF4F46E5)
    val Magenta = Color(0xFFDB2777)
    val Error = Color(0xFFBA1A1A)
    val Gradient = listOf(Indigo, Primary, Magenta)
}
