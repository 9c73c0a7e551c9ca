/*
 * Handles the copy and share actions for a referral text: the caller picks the behaviour with
 * action, and the stored context performs it.
 */
package app.zenvavan.android.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import app.zenvavan.android.R

/** Action 0 copies the referral text to the clipboard; any other action shares it. */
class ReferralCodeAction(
    @JvmField val context: Context,
    @JvmField val text: String,
    @JvmField val action: Int,
) : () -> Unit {

    override fun invoke() {
        when (action) {
            0 -> {
                // The clip is labelled code and replaces whatever was on the clipboard.
                context.getSystemService(ClipboardManager::class.java)!!
                    .setPrimaryClip(ClipData.newPlainText("code", text))
                Toast.makeText(context, R.string.referral_copied, Toast.LENGTH_SHORT).show()
            }
            else -> {
                // A plain-text SEND intent is wrapped in a chooser with no title, so the user
                // picks the target app each time.
                val intent = Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, text),
                    null
                )
                context.startActivity(intent)
            }
        }
    }
}
