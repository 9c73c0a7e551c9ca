/*
 * A suspending block for a produceState. Its first run reads from Client.store with a
 * PersonStoreRead built from route and kind, and stores the result as the produced value. label
 * tracks progress: 0 starts the read, 1 resumes with its result, and any other value throws
 * IllegalStateException.
 */
package app.zenvavan.android.client

import androidx.compose.runtime.ProduceStateScopeImpl

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

/** Reads the person's contact (kind 0) or display name (kind 1) from the client store into a produced state. */
internal class PersonLoader(
    @JvmField val route: Route.Person,
    continuation: Continuation<*>?,
    @JvmField val kind: Int
) : SuspendLambda(2, continuation as Continuation<Any?>?), (Any?, Any?) -> Any? {
    @JvmField var `L$0`: Any? = null
    @JvmField var `L$1`: ProduceStateScopeImpl<Any?>? = null
    @JvmField var label: Int = 0

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        // Every start gets a fresh instance that carries the produce-state scope in L$0.
        val next = PersonLoader(route, completion, kind)
        next.`L$0` = value
        return next as Continuation<Unit>
    }

    override fun invoke(scope: Any?, continuation: Any?): Any? {
        return (create(scope as ProduceStateScopeImpl<*>, continuation as Continuation<*>) as PersonLoader)
            .invokeSuspend(Result.success(Unit))
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        var value: Any?
        var scope = `L$0` as ProduceStateScopeImpl<Any?>?
        if (label != 0) {
            if (label != 1) {
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
            scope = `L$1`
            value = result.getOrThrow()
        } else {
            result.getOrThrow()
            val store = Client.store
            val lookup = PersonStoreRead(route, kind)
            // The scope is parked in L$1 and label is set to 1 before read is called, so a
            // suspended read resumes into the right branch.
            `L$0` = null
            `L$1` = scope
            label = 1
            value = store.read(lookup, this)
            if (value === COROUTINE_SUSPENDED) {
                return COROUTINE_SUSPENDED
            }
        }
        scope!!.value = value
        return Unit
    }
}
