/*
 * Copies a fixed code string to the clipboard when invoked as a zero-argument callback, showing a
 * toast only below API 33.
 */
package app.zenvavan.android.client

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.widget.Toast

import app.zenvavan.android.R

class CopyCodeAction(private val context: Context, private val code: String) : Function0<Unit> {
    override fun invoke() {
        // The !! throws if getSystemService returns null for the clipboard.
        context.getSystemService(ClipboardManager::class.java)!!
            .setPrimaryClip(ClipData.newPlainText("Zenvavan", code))
        // API 33 and later confirm clipboard copies themselves. The toast covers older versions
        // only.
        if (Build.VERSION.SDK_INT < 33) {
            Toast.makeText(context, R.string.client_copied, Toast.LENGTH_SHORT).show()
        }
    }
}
