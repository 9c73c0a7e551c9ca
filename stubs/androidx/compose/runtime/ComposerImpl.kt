// Stands for the runtime's internal composer class and the updater helpers that the compiled Compose bodies call.
package androidx.compose.runtime

/** The composer the compiled bodies cast to: the runtime's [Composer] holds every member they call. */
typealias ComposerImpl = Composer

/** Holder of the updater and flag helpers under the names the compiled bodies use. */
object AnchoredGroupPath {
    /** Updater.set: writes [value] into the node through [block] when the node is new or the value changed. */
    @JvmStatic
    fun <T, V> set_impl(composer: Composer, value: V, block: T.(V) -> Unit) {
        if (composer.inserting || composer.rememberedValue() != value) {
            composer.updateRememberedValue(value)
            composer.apply(value, block)
        }
    }

    @JvmStatic
    fun updateChangedFlags(flags: Int): Int = androidx.compose.runtime.updateChangedFlags(flags)
}

/** Runs a real composable from a body that holds its composer explicitly. */
@Suppress("UNCHECKED_CAST")
internal fun <T> Composer.call(body: @Composable () -> T): T = (body as (Composer, Int) -> T)(this, 1)
