/*
 * Handles the result of a permission request. couldAsk and refusals are shared top-level state
 * that answered reads and updates. When asking again will not help, the user is sent to the app's
 * system settings page. Also holds two composable icon lambdas and a check for main slot names.
 */
@file:JvmName("PermissionHelp")

package app.zenvavan.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.`SaversKt$$ExternalSyntheticLambda9`

@JvmField
var couldAsk: Boolean = false

@JvmField
var refusals: Int = 0

@JvmField
val settingsIcon: ComposableLambda =
    composableLambdaInstance(-232295696, false, `SaversKt$$ExternalSyntheticLambda9`(5))

@JvmField
val accountIcon: ComposableLambda =
    composableLambdaInstance(1890360021, false, `SaversKt$$ExternalSyntheticLambda9`(6))

/**
 * Example: with couldAsk true, the first refusal sets refusals to 1 and returns, and the second
 * reaches 2, resets it and opens settings. With couldAsk false and no rationale, the short-circuit
 * skips the increment and opens settings at once.
 */
fun answered(context: Context, result: Map<String, Boolean>) {
    val denied = result.filterValues { !it }.keys
    if (denied.isEmpty()) { refusals = 0; return }
    val activity = context as? Activity
    val pinned = activity != null && denied.any { activity.shouldShowRequestPermissionRationale(it) }
    // Without a dialog to show, or after two refusals, only the app's settings page can grant it.
    if ((couldAsk || pinned) && ++refusals < 2) return
    refusals = 0
    Toast.makeText(context, R.string.permissions_open_settings, Toast.LENGTH_LONG).show()
    // A failure to start the settings screen is swallowed, so the toast is the only feedback.
    runCatching {
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}

/**
 * "main" and "main#2" count as main, but "mainx" does not.
 */
fun isMain(slot: String): Boolean = slot == "main" || slot.startsWith("main#")
