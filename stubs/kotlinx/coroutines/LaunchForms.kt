// Stands for kotlinx.coroutines' launch in its compiled defaults form under the Job file facade.
package kotlinx.coroutines

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

typealias JobKt = LaunchForms

object LaunchForms {
    /** This form has no start argument; [defaults] bit 0 leaves the context to its default. */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun `launch$default`(scope: CoroutineScope, context: CoroutineContext?, block: Any, defaults: Int): Job =
        scope.launch(if (defaults and 1 != 0) EmptyCoroutineContext else context!!,
            block = block as suspend CoroutineScope.() -> Unit)
}
