// Stands for the runtime's composable-lambda helpers under the file-facade name the compiled bodies use.
package androidx.compose.runtime.internal

import androidx.compose.runtime.Composer
import androidx.compose.runtime.call

typealias Expect_jvmKt = ComposableLambdas

object ComposableLambdas {
    /** The remembered lambda of [key] that runs [block]; a new [block] replaces the old one in place. */
    @JvmStatic
    fun rememberComposableLambda(key: Int, block: Any, composer: Composer): ComposableLambda =
        composer.call { rememberComposableLambda(key, true, block) }
}

/** The same compiled call form under the package-level name that CallScreenContent imports. */
fun rememberComposableLambda(key: Int, block: Any, composer: Composer): ComposableLambda =
    ComposableLambdas.rememberComposableLambda(key, block, composer)

/** ComposableLambdaImpl's constructor in the compiled bodies' argument order: the block before the tracked flag. */
internal fun ComposableLambdaImpl(key: Int, block: Any, tracked: Boolean) = ComposableLambdaImpl(key, tracked, block)
