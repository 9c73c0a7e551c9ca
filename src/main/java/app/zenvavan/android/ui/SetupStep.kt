/*
 * Bundles a step's resource IDs, busy flag and action callback.
 */
package app.zenvavan.android.ui

data class SetupStep(val title: Int, val detail: Int, val action: Int, val busy: Boolean, val onAction: () -> Unit)
