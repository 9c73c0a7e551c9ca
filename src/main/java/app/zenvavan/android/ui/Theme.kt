package app.zenvavan.android.ui

import android.content.res.Configuration
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration

/**
 * Roles not listed here, including onBackground, come from lightColorScheme defaults.
 */
val Light = lightColorScheme(
    primary = Brand.Primary,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFEDDCFF),
    onPrimaryContainer = Color(0xFF2A0066),
    secondaryContainer = Color(0xFFEDE4F8),
    onSecondaryContainer = Color(0xFF241A34),
    tertiary = Color(0xFFB8128F),
    tertiaryContainer = Color(0xFFFFD8EF),
    onTertiaryContainer = Color(0xFF3D0030),
    surface = Color(0xFFFDF9FF),
    error = Brand.Error,
    surfaceContainer = Color(0xFFF4EEFB),
    surfaceContainerHigh = Color(0xFFEEE7F7),
)

/**
 * Roles not listed here, including onBackground, come from darkColorScheme defaults.
 */
val Dark = darkColorScheme(
    primary = Color(0xFFD6BCFF),
    onPrimary = Color(0xFF41008F),
    primaryContainer = Color(0xFF5A12C4),
    onPrimaryContainer = Color(0xFFEDDCFF),
    secondaryContainer = Color(0xFF372D49),
    onSecondaryContainer = Color(0xFFEDE4F8),
    tertiary = Color(0xFFFFADE1),
    tertiaryContainer = Color(0xFF8A0069),
    onTertiaryContainer = Color(0xFFFFD8EF),
    surface = Color(0xFF15111C),
    error = Color(0xFFFFB4AB),
    surfaceContainer = Color(0xFF211C29),
    surfaceContainerHigh = Color(0xFF2B2634),
)

/**
 * Minimal Material 3 theme — follows the system light/dark setting.
 */
@Composable
fun ZenvavanTheme(content: @Composable () -> Unit) {
    // uiMode also carries the UI type bits, so it is masked before comparing; both NIGHT_NO and
    // NIGHT_UNDEFINED fall through to the light scheme.
    val isDark = (LocalConfiguration.current.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
        Configuration.UI_MODE_NIGHT_YES
    // The same scheme feeds MaterialTheme and the content color, so text color and theme always
    // agree.
    val scheme = if (isDark) Dark else Light
    MaterialTheme(
        colorScheme = scheme,
    ) {
        // Make `LocalContentColor.current` track the theme's `onBackground`,
        // so every `Text` that doesn't pin its own color picks up the right
        // default automatically: dark on light, near-white on dark.
        CompositionLocalProvider(LocalContentColor provides scheme.onBackground, content)
    }
}

/**
 * The call form that the compiled bodies use (CallScreenContent): the content as a
 * composable lambda, with the composer and flags passed in. Its JVM name differs, since the
 * composable above already compiles to this signature.
 */
@JvmName("ZenvavanThemeCall")
fun ZenvavanTheme(content: (Composer, Int) -> Any?, composer: Composer, changed: Int) {
    val body: @Composable () -> Unit = { ZenvavanTheme { content(currentComposer, 0) } }
    @Suppress("UNCHECKED_CAST")
    (body as (Composer, Int) -> Unit)(composer, 1)
}
