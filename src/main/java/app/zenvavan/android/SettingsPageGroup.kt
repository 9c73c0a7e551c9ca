package app.zenvavan.android

import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.call
import app.zenvavan.android.client.IosColors
import app.zenvavan.android.ui.MoreRows

/**
 * Group content of the five-page switch's lambdas: the settings page's more group (language,
 * advanced, the new-code and language dialogs' flags), or, for [kind] 4, the second phone's
 * settings group beside the manual-pairing footer, whose rows are not in the sources and are
 * left out.
 */
class SettingsPageGroup(private val first: Any?, private val second: Any?, private val third: Any?, private val fourth: Any?,
    private val kind: Int) : (Composer, Int) -> Unit {
    constructor(language: String?, onAdvanced: Function0<*>, showNewCode: MutableState<*>, showLanguage: MutableState<*>) :
        this(language, onAdvanced, showNewCode, showLanguage, 0)

    constructor(colors: IosColors, context: Context, manual: MutableState<*>, details: MutableState<*>, kind: Int) :
        this(colors as Any?, context, manual, details, kind)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, changed: Int) {
        if (kind == 0) composer.call {
            MoreRows(first as String?, second as () -> Unit, third as MutableState<Boolean>, fourth as MutableState<Boolean>)
        }
    }
}
