// Stands for the app's top-bar icon contents under the ui-text Savers lambda class name that PermissionHelp uses.
package androidx.compose.ui.text

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/** Kind 5 is the settings icon, 6 the account icon. */
class `SaversKt$$ExternalSyntheticLambda9`(private val kind: Int) : (Composer, Int) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, changed: Int) {
        val body: @Composable () -> Unit = {
            Icon(if (kind == 5) Icons.Filled.Settings else Icons.Filled.AccountCircle, contentDescription = null)
        }
        (body as (Composer, Int) -> Unit)(composer, 1)
    }
}
