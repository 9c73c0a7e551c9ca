// Stands for androidx.activity's result contracts: permissions, the photo picker and the document picker.
package androidx.activity.result.contract

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.result.PickVisualMediaRequest

/** What an activity is started with ([I]) and what its result is read as ([O]). */
abstract class ActivityResultContract<I, O> {
    abstract fun createIntent(context: Context, input: I): Intent

    abstract fun parseResult(resultCode: Int, intent: Intent?): O

    /** A result known without starting the activity, or null. */
    open fun getSynchronousResult(context: Context, input: I): SynchronousResult<O>? = null

    class SynchronousResult<T>(val value: T)
}

class ActivityResultContracts private constructor() {
    class RequestPermission : ActivityResultContract<String, Boolean>() {
        override fun createIntent(context: Context, input: String) = RequestMultiplePermissions.intentFor(arrayOf(input))

        override fun getSynchronousResult(context: Context, input: String) =
            if (context.checkSelfPermission(input) == PackageManager.PERMISSION_GRANTED) SynchronousResult(true) else null

        /**
         * Unlike the library, which reads only the grant results, this also needs the permission
         * names extra and gives false without it.
         */
        override fun parseResult(resultCode: Int, intent: Intent?) =
            RequestMultiplePermissions().parseResult(resultCode, intent).values.firstOrNull() ?: false
    }

    class RequestMultiplePermissions : ActivityResultContract<Array<String>, Map<String, Boolean>>() {
        override fun createIntent(context: Context, input: Array<String>) = intentFor(input)

        override fun getSynchronousResult(context: Context, input: Array<String>): SynchronousResult<Map<String, Boolean>>? =
            if (input.isEmpty()) SynchronousResult(emptyMap())
            else if (input.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED })
                SynchronousResult(input.associateWith { true })
            else null

        override fun parseResult(resultCode: Int, intent: Intent?): Map<String, Boolean> {
            if (resultCode != -1 || intent == null) return emptyMap()
            val names = intent.getStringArrayExtra(EXTRA_PERMISSIONS) ?: return emptyMap()
            val grants = intent.getIntArrayExtra(EXTRA_PERMISSION_GRANT_RESULTS) ?: return emptyMap()
            // A name with no grant entry counts as denied here, whereas the library zips the two
            // arrays and drops such names.
            return names.indices.associate { names[it] to (grants.getOrNull(it) == PackageManager.PERMISSION_GRANTED) }
        }

        companion object {
            const val ACTION_REQUEST_PERMISSIONS = "androidx.activity.result.contract.action.REQUEST_PERMISSIONS"
            const val EXTRA_PERMISSIONS = "androidx.activity.result.contract.extra.PERMISSIONS"
            const val EXTRA_PERMISSION_GRANT_RESULTS = "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS"

            internal fun intentFor(input: Array<String>) =
                Intent(ACTION_REQUEST_PERMISSIONS).putExtra(EXTRA_PERMISSIONS, input)
        }
    }

    /** The system photo picker for one item. */
    open class PickVisualMedia : ActivityResultContract<PickVisualMediaRequest, Uri?>() {
        /**
         * This always opens the system photo picker and never checks that it exists, whereas the
         * library falls back to a document picker.
         */
        override fun createIntent(context: Context, input: PickVisualMediaRequest): Intent =
            Intent(MediaStore.ACTION_PICK_IMAGES).setType(input.mediaType.mimeType)

        override fun parseResult(resultCode: Int, intent: Intent?): Uri? =
            intent.takeIf { resultCode == -1 }?.let { it.data ?: it.clipData?.getItemAt(0)?.uri }

        sealed interface VisualMediaType {
            val mimeType: String
        }

        object ImageOnly : VisualMediaType {
            override val mimeType = "image/*"
        }

        object VideoOnly : VisualMediaType {
            override val mimeType = "video/*"
        }

        object ImageAndVideo : VisualMediaType {
            override val mimeType = "*/*"
        }

        /** The picker tab shown first. */
        sealed class DefaultTab(val value: Int) {
            object PhotosTab : DefaultTab(0)
            object AlbumsTab : DefaultTab(1)
        }
    }

    /** The system photo picker for up to the request's maxItems items. */
    class PickMultipleVisualMedia : ActivityResultContract<PickVisualMediaRequest, List<Uri>>() {
        override fun createIntent(context: Context, input: PickVisualMediaRequest): Intent =
            Intent(MediaStore.ACTION_PICK_IMAGES).setType(input.mediaType.mimeType)
                .putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, input.maxItems)

        override fun parseResult(resultCode: Int, intent: Intent?): List<Uri> = urisOf(resultCode, intent)
    }

    /** The document picker for several documents of the given MIME types. */
    class OpenMultipleDocuments : ActivityResultContract<Array<String>, List<Uri>>() {
        override fun createIntent(context: Context, input: Array<String>): Intent =
            Intent(Intent.ACTION_OPEN_DOCUMENT).putExtra(Intent.EXTRA_MIME_TYPES, input)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true).setType("*/*")

        override fun parseResult(resultCode: Int, intent: Intent?): List<Uri> = urisOf(resultCode, intent)
    }

    companion object {
        /**
         * When clip data is present, the intent's own data uri is left out here, whereas the
         * library returns both with duplicates removed.
         */
        internal fun urisOf(resultCode: Int, intent: Intent?): List<Uri> {
            if (resultCode != -1 || intent == null) return emptyList()
            val clip = intent.clipData
            if (clip == null) return listOfNotNull(intent.data)
            return (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri }
        }
    }
}
