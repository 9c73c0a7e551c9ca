/*
 * Pairs the second phone with a key other than the one the loopback bridge checks, then starts
 * ClientService. The test expects the refusal reason, a toast, no writer on the link, and the
 * explanation on the settings tab.
 */
package app.zenvavan.android.client

import app.zenvavan.android.R
import app.zenvavan.android.client.LoopbackBridge.Companion.await
import app.zenvavan.android.client.LoopbackBridge.Companion.settingsTabShows
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** A second phone holding another pairing key than the bridge's. */
@RunWith(RobolectricTestRunner::class)
class ClientWrongKeyTest {
    private val bridge = LoopbackBridge(ByteArray(32) { (it * 3).toByte() })

    @After
    fun close() = bridge.close()

    @Test
    fun wrongKeyIsRefusedAndShownAsSuch() {
        val app = RuntimeEnvironment.getApplication()
        // The two keys differ from index 1 on (3 against 11), so the bridge's server handshake
        // fails and it answers with a reject frame.
        bridge.pair(app, pairingKey = ByteArray(32) { (it * 11).toByte() })
        Robolectric.buildService(ClientService::class.java).create()

        assertEquals("wrong_key", await("the refusal") { Client.refused })
        assertEquals(app.getString(R.string.client_key_missing), ShadowToast.getTextOfLatestToast())
        // A refused link keeps no writer.
        assertNull(Client.link?.writer)

        // The settings tab of the app as its start shows it tells why.
        settingsTabShows(app.getString(R.string.client_refused_key_title))
    }
}
