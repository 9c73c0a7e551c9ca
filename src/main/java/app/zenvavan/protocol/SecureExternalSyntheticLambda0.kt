package app.zenvavan.protocol

import app.zenvavan.android.client.Client
import app.zenvavan.android.client.ClientStore
import app.zenvavan.android.client.ClientSync

/**
 * Small callbacks that the app's classes hand around, picked by [kind]: 20 syncs the client store
 * again (a ClientStore block, as ClientSync.refresh posts it), 21 writes one SIM of the widget's
 * state line as slot, signal, carrier and network.
 */
class SecureExternalSyntheticLambda0<R>(private val kind: Int) : (Any?) -> R {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p: Any?): R = when (kind) {
        20 -> ClientSync.sync(p as ClientStore, null)
        21 -> (p as Client.SimSignal).run { listOf(slot, signal, carrier, network).joinToString("\u001d") }
        else -> throw IllegalArgumentException("no callback of kind $kind")
    } as R
}
