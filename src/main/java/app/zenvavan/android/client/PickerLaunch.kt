package app.zenvavan.android.client

import android.os.Build
import android.os.ext.SdkExtensions
import android.provider.MediaStore
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.DefaultTab.PhotosTab
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.ImageAndVideo

class PickerLaunch(
    val launcher: ManagedActivityResultLauncher<*, *>,
    val classId: Int,
) : Function0<Unit> {

    /**
     * The casts are unchecked, so a launcher registered with a different input type fails only
     * when launch runs.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (classId) {
            0 -> {
                // The SDK level is read once for the capability check below.
                val i = Build.VERSION.SDK_INT
                // The picker limit is only available on API 33+ or with SDK extension 2 on API 30.
                val pickImagesMaxLimit = if (i >= 33 || SdkExtensions.getExtensionVersion(30) >= 2) MediaStore.getPickImagesMaxLimit() else Int.MAX_VALUE
                val pickVisualMediaRequest = PickVisualMediaRequest()
                val visualMediaType = ImageAndVideo
                pickVisualMediaRequest.mediaType = visualMediaType
                // The selection cap is the system maximum where that query exists and
                // Int.MAX_VALUE everywhere else, so no extra cap is applied on older systems.
                pickVisualMediaRequest.maxItems = pickImagesMaxLimit
                pickVisualMediaRequest.defaultTab = PhotosTab
                (launcher as ManagedActivityResultLauncher<PickVisualMediaRequest, *>).launch(pickVisualMediaRequest)
            }
            else -> {
                (launcher as ManagedActivityResultLauncher<Array<String>, *>).launch(arrayOf("*/*"))
            }
        }
    }
}
