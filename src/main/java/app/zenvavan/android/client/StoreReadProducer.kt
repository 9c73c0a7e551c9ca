/*
 * Fills a produceState scope with the result of one Client.store.read call, and classId chooses
 * the query. Case 0 builds a PhoneKey from the store's current filters and passes it into the
 * query object. Cases 1 to 4, and any other classId, pass a query object built from a fixed
 * number. Each invoke performs one read and writes its result to impl.value.
 */
package app.zenvavan.android.client

import androidx.compose.runtime.ProduceStateScopeImpl
import app.zenvavan.protocol.SecureExternalSyntheticLambda0
import kotlin.collections.`AbstractMap$$ExternalSyntheticLambda0`

// classId selects which store query feeds the produced state
class StoreReadProducer(
    val classId: Int,
) {
    suspend fun invoke(impl: ProduceStateScopeImpl<Any?>) {
        when (classId) {
            0 -> {
                val filters = PhoneKey.from(Client.store.filters)
                impl.value = Client.store.read(`AbstractMap$$ExternalSyntheticLambda0`(7, filters))
            }
            1 -> {
                impl.value = Client.store.read(SecureExternalSyntheticLambda0(5))
            }
            2 -> {
                impl.value = Client.store.read(SecureExternalSyntheticLambda0(9))
            }
            3 -> {
                impl.value = Client.store.read(SecureExternalSyntheticLambda0(10))
            }
            4 -> {
                impl.value = Client.store.read(SecureExternalSyntheticLambda0(11))
            }
            else -> {
                impl.value = Client.store.read(SecureExternalSyntheticLambda0(18))
            }
        }
    }
}
