/*
 * Renders the subscription status card in one of three states: active premium, an account that
 * needs a check, or no subscription. The public overload passes the account's active flag and the
 * account to the private composable. That composable picks the title, detail and button label from
 * the flag and needsCheck, and the premium state takes precedence. Premium cards get a faint brand
 * gradient and show the expiry date in the user's locale, using the Persian calendar for Persian.
 * The action button appears only when a callback is given.
 */
package app.zenvavan.android.ui

import android.icu.text.DateFormat
import android.icu.util.ULocale
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.zenvavan.android.R
import java.util.Date
import java.util.Locale

@Composable
private fun SubscriptionCard(isPremium: Boolean, account: AppState.Account, onAction: (() -> Unit)?) {
    val needsCheck = account.needsCheck
    val gradient = if (isPremium) {
        // Each brand colour keeps its hue at 18% alpha, so the tint stays faint behind the text.
        // The two transparent stops below draw nothing, so the Box is built the same way in both
        // states.
        Brush.horizontalGradient(Brand.Gradient.map { it.copy(alpha = 0.18f) })
    } else {
        Brush.horizontalGradient(listOf(Color.Transparent, Color.Transparent))
    }
    Box(
        modifier = Modifier.fillMaxWidth()
            .background(gradient),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier.padding(20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                val title = if (isPremium) {
                    // daysLeft is passed twice: once to choose the plural form and once as the
                    // format argument. For example, 1 selects the singular form and 5 the plural
                    // form in English.
                    androidx.compose.ui.res.pluralStringResource(
                        R.plurals.subscription_days_left,
                        account.daysLeft,
                        account.daysLeft,
                    )
                } else if (needsCheck) {
                    stringResource(R.string.subscription_check_title)
                } else {
                    stringResource(R.string.subscription_none)
                }
                Text(text = title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                val detail = if (isPremium) {
                    val locale = Locale.getDefault()
                    // Persian users get the Persian calendar
                    val ulocale = if (locale.language == "fa") {
                        // The calendar keyword switches the formatter from the Gregorian calendar
                        // to the Persian one, and the region is fixed to Iran.
                        ULocale("fa_IR@calendar=persian")
                    } else {
                        ULocale.forLocale(locale)
                    }
                    // expiresAt is read as epoch milliseconds, which is the unit Date expects.
                    val dateStr = DateFormat.getDateInstance(
                        DateFormat.LONG,
                        ulocale,
                    ).format(Date(account.expiresAt))
                    stringResource(R.string.subscription_until, dateStr)
                } else if (needsCheck) {
                    stringResource(R.string.subscription_check_detail)
                } else {
                    stringResource(R.string.subscription_none_detail)
                }
                Text(
                    text = detail,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            onAction?.let {
                Spacer(Modifier.width(12.dp))
                // Premium accounts get the check label. All other accounts get the buy label, even
                // when needsCheck is set.
                FilledTonalButton(onClick = it) {
                    Text(
                        if (isPremium) stringResource(R.string.subscription_check_action)
                        else stringResource(R.string.subscription_action)
                    )
                }
            }
        }
    }
}

/** The subscription card of [state]'s account; [onAction] (none: no button) checks or buys. */
@Composable
fun SubscriptionCard(state: AppState, onAction: (() -> Unit)?) = SubscriptionCard(state.account.active, state.account, onAction)
