// Stands for androidx.activity's photo-picker request.
package androidx.activity.result

import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia

/** What the photo picker offers: media type, how many items and the first tab. */
class PickVisualMediaRequest {
    var mediaType: PickVisualMedia.VisualMediaType = PickVisualMedia.ImageAndVideo
    var maxItems: Int = Int.MAX_VALUE
    var defaultTab: PickVisualMedia.DefaultTab = PickVisualMedia.DefaultTab.PhotosTab
}
