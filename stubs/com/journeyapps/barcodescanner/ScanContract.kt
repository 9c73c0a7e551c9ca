// Stands for zxing-android-embedded's scanner launch (ScanOptions, ScanContract, ScanIntentResult): the scan itself is the device camera's, reached by zxing's SCAN intent.
package com.journeyapps.barcodescanner

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

/** What the scanner is asked for: barcode formats, prompt, beep and orientation lock. */
class ScanOptions {
    private val extras = HashMap<String, Any>()

    fun setDesiredBarcodeFormats(vararg formats: String) = apply { extras["SCAN_FORMATS"] = formats.joinToString(",") }

    fun setPrompt(prompt: String) = apply { extras["PROMPT_MESSAGE"] = prompt }

    fun setBeepEnabled(enabled: Boolean) = apply { extras["BEEP_ENABLED"] = enabled }

    fun setOrientationLocked(locked: Boolean) = apply { extras["SCAN_ORIENTATION_LOCKED"] = locked }

    fun createScanIntent(context: Context): Intent {
        val intent = Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT)
        for ((key, value) in extras) {
            if (value is Boolean) intent.putExtra(key, value) else intent.putExtra(key, value.toString())
        }
        return intent
    }
}

/** A scan's outcome: the code's text and format, both null when the scan was cancelled. */
class ScanIntentResult(val contents: String?, val formatName: String?, val originalIntent: Intent?)

class ScanContract : ActivityResultContract<ScanOptions, ScanIntentResult>() {
    override fun createIntent(context: Context, input: ScanOptions) = input.createScanIntent(context)

    override fun parseResult(resultCode: Int, intent: Intent?) =
        if (resultCode == Activity.RESULT_OK && intent != null)
            ScanIntentResult(intent.getStringExtra("SCAN_RESULT"), intent.getStringExtra("SCAN_RESULT_FORMAT"), intent)
        else ScanIntentResult(null, null, intent)
}
