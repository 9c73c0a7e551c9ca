package app.zenvavan.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** Label of a setup step's action button. */
internal fun ActionButtonText(
    step: SetupStep,
): @Composable RowScope.() -> Unit = {
    Text(stringResource(step.action))
}
