/*
 * Shows which phone number the account is signed in with, and offers a sign-out button, inside a
 * surface-container card. The label and number stack in a column that takes the remaining width,
 * so the button sits at the end of the row. Pressing the button runs the caller's onClick inside a
 * coroutine launched on the given scope.
 */
package app.zenvavan.android.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import app.zenvavan.android.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun AccountSignedInRow(
    state: AppState,
    scope: CoroutineScope,
    context: Context,
    onClick: () -> Unit,
) {
    Card(
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainer,
        ),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(R.string.account_signed_in_as),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // A missing number shows as an empty line rather than the text null, so the label
                // keeps its layout.
                Text(
                    text = state.account.tel ?: "",
                    // Phone numbers always read left to right
                    style = MaterialTheme.typography.bodyLarge.copy(
                        textDirection = TextDirection.Ltr,
                    ),
                )
            }
            // Remembering the lambda reuses the same instance across recompositions; it is rebuilt
            // only when the scope, context or callback changes.
            val signOut: () -> Unit = remember(scope, context, onClick) {
                {
                    // onClick runs in a new coroutine on scope, so the click handler returns at
                    // once and onClick's work is bound to that scope's lifetime.
                    scope.launch { onClick() }
                }
            }
            OutlinedButton(
                onClick = signOut,
            ) {
                Text(stringResource(R.string.account_sign_out))
            }
        }
    }
}
