// Stands for the resource readers and text units that the compiled bodies call on the Dp file facade.
package androidx.compose.ui.unit

import androidx.compose.runtime.Composer
import androidx.compose.runtime.call
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource

typealias DpKt = ResourceForms

fun stringResource(id: Int, composer: Composer): String = composer.call { androidx.compose.ui.res.stringResource(id) }

fun stringResource(id: Int, formatArgs: Array<Any>, composer: Composer): String =
    composer.call { androidx.compose.ui.res.stringResource(id, *formatArgs) }

object ResourceForms {
    @JvmStatic
    fun stringResource(id: Int, composer: Composer) = androidx.compose.ui.unit.stringResource(id, composer)

    @JvmStatic
    fun stringResource(id: Int, formatArgs: Array<Any>, composer: Composer) =
        androidx.compose.ui.unit.stringResource(id, formatArgs, composer)

    @JvmStatic
    fun getSp(value: Int): TextUnit = value.sp

    @JvmStatic
    fun painterResource(id: Int, composer: Composer): Painter = composer.call { painterResource(id) }
}
