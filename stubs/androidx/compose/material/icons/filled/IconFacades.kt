// Stands for the material icons under the file facades that the compiled bodies call them on, with the icon caches those bodies fill.
package androidx.compose.material.icons.filled

import androidx.compose.material.icons.Icons
import androidx.compose.runtime.Composer
import androidx.compose.runtime.call
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

typealias AddKt = AddFacadeIcons
typealias MicKt = MicFacadeIcons

fun getBlock(): ImageVector = Icons.Filled.Block

fun getCheckCircle(): ImageVector = Icons.Filled.CheckCircle

object AddFacadeIcons {
    @JvmField var _volumeOff: ImageVector? = null
    @JvmField var _computer: ImageVector? = null

    @JvmStatic fun getChat() = Icons.Filled.Chat
    @JvmStatic fun getCall() = Icons.Filled.Call
    @JvmStatic fun getVolumeUp() = Icons.Filled.VolumeUp
    @JvmStatic fun getKeyboardArrowRight() = Icons.Filled.KeyboardArrowRight
    @JvmStatic fun getCheckCircle() = Icons.Filled.CheckCircle

    /** foundation's selection SimpleLayout, whose restart the compiled bodies call on this facade. */
    @JvmStatic
    fun SimpleLayout(modifier: Modifier, content: Any, composer: Composer, changed: Int) = composer.call {
        @Suppress("UNCHECKED_CAST")
        androidx.compose.foundation.text.selection.SimpleLayout(modifier, content as @androidx.compose.runtime.Composable () -> Unit)
    }
}

object MicFacadeIcons {
    @JvmField var _qrCodeScanner: ImageVector? = null
    @JvmField var _errorOutline: ImageVector? = null

    @JvmStatic fun getPersonAdd() = Icons.Filled.PersonAdd
    @JvmStatic fun getEdit() = Icons.Filled.Edit
    @JvmStatic fun getFolder() = Icons.Filled.Folder
}
