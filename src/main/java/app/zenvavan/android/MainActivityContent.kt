/*
 * Draws the app's top bar from one shared MutableState holding the current screen. The title and
 * navigation icon read that state. The back button writes HOME into it, and the same state goes to
 * the action buttons. The file also has two helpers that return composable lambdas: one for the
 * contact-name field and one for a text button that acts on a state. Bar colours come from the
 * current theme.
 */
package app.zenvavan.android

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarColors
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.zenvavan.android.client.EditField

/** Top bar: logo and app name on the home screen, screen title and a back button elsewhere. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ZenvavanApp(screen: MutableState<MainActivity.Screen>) {
    TopAppBar(
        title = {
            when (screen.value) {
                // On HOME the title is a row: a 30dp logo, a 10dp gap and the semibold app name,
                // all centred vertically.
                MainActivity.Screen.HOME -> Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The logo has no content description because the app name beside it already
                    // labels the bar.
                    Image(
                        painter = painterResource(R.drawable.logo_mark),
                        contentDescription = null,
                        modifier = Modifier.size(30.dp),
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(
                        text = stringResource(R.string.app_name),
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // Every screen other than HOME shows only a plain text title from its own string
                // resource.
                MainActivity.Screen.SETTINGS -> Text(stringResource(R.string.screen_settings))
                MainActivity.Screen.ADVANCED -> Text(stringResource(R.string.screen_advanced))
                MainActivity.Screen.ACCOUNT -> Text(stringResource(R.string.screen_account))
                MainActivity.Screen.GUIDE -> Text(stringResource(R.string.screen_guide))
            }
        },
        navigationIcon = {
            if (screen.value != MainActivity.Screen.HOME) {
                // Setting the shared state to HOME recomposes the bar. The title becomes the logo
                // row and this button disappears, since the condition above no longer holds.
                IconButton(onClick = { screen.value = MainActivity.Screen.HOME }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
            }
        },
        actions = { TopBarActions(screen) },
        colors = topAppBarColors(),
    )
}

/** Single-line input for the client's contact name. */
internal fun contactNameField(name: MutableState<String>): @Composable () -> Unit = {
    EditField(
        name.value,
        { name.value = it },
        stringResource(R.string.client_contact_name),
        KeyboardType.Text,
        Modifier.padding(horizontal = 20.dp, vertical = 14.dp),
    )
}

/** Text button whose click handler, remembered once, acts on [state]. */
internal fun <T> stateTextButton(
    state: MutableState<T>,
    onClick: (MutableState<T>) -> Unit,
    label: @Composable RowScope.() -> Unit,
): @Composable () -> Unit = {
    TextButton(onClick = remember { { onClick(state) } }, content = label)
}

/** Default top bar colours on the surface colour of the theme. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun topAppBarColors(): TopAppBarColors {
    // The colour scheme is read during composition, so a theme change recolours the bar on the
    // next recomposition.
    val colors = MaterialTheme.colorScheme
    // Only the container colour is overridden. Title, icon and action colours keep the library
    // defaults.
    return TopAppBarDefaults.topAppBarColors(containerColor = colors.surface)
}

/** The home page's top-bar buttons, settings and account, drawn by their compiled body. */
@Composable
internal fun TopBarActions(screen: MutableState<MainActivity.Screen>) {
    // Passes in the same screen state that the title and back button use, and runs the result with
    // the composer of this call, so the actions take part in the bar's composition.
    StateBodies(screen, 0).invoke(null, currentComposer, 0)
}
