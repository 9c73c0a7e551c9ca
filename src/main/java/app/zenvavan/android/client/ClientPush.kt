package app.zenvavan.android.client

/**
 * What the client does after each hello from the bridge phone, on the store thread.
 */
object ClientPush {
    /**
     * Registers this link with the store: [tag] names the pairing (its push tag, null without a
     * key), so a store filled under another pairing starts over, and the bridge is asked for what
     * changed since the last sync.
     */
    fun register(tag: String?) = ClientSync.sync(Client.store, tag)
}
