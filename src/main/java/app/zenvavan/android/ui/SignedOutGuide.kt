package app.zenvavan.android.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import app.zenvavan.android.MainActivity

/**
 * What a signed-out bridge shows: the call audio walkthrough, then the sign-in; a link to the
 * account page ([openAccount]) goes straight to the sign-in.
 */
@Composable
fun GuideScreen(
    state: AppState,
    brand: GuideBrand,
    openAccount: Boolean,
    padding: PaddingValues,
    mainActivity: MainActivity,
    language: () -> String?,
    setLanguage: (String) -> Unit,
) {
    var signIn by remember(openAccount) { mutableStateOf(openAccount) }
    if (signIn) SignInScreen(padding) { state.refresh() } else GuideScreen(padding, brand, 0) { signIn = true }
}
