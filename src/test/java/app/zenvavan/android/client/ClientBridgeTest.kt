package app.zenvavan.android.client

import android.security.keystore.AndroidKeyStoreStandIn
import app.zenvavan.android.BridgeService
import app.zenvavan.android.R
import app.zenvavan.android.client.LoopbackBridge.Companion.await
import app.zenvavan.android.client.LoopbackBridge.Companion.settingsTabShows
import app.zenvavan.android.ui.lanAddresses
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The bridge and the second phone, each as the app starts it, on the run's own LAN. */
@RunWith(RobolectricTestRunner::class)
class ClientBridgeTest {
    private val bridge = Robolectric.buildService(BridgeService::class.java).create()

    @After
    fun close() {
        Client.link?.running = false
        Client.link?.wake()
        bridge.destroy()
    }

    @Test
    fun secondPhoneWithTheBridgesKeyLinksAndIsToldTheBridgeHoldsNoLicence() {
        val app = RuntimeEnvironment.getApplication()
        AndroidKeyStoreStandIn.install()
        ClientPrefs(app).apply {
            pairingKey = bridge.get().prefs.pairingKey
            hosts = lanAddresses()
        }
        Robolectric.buildService(ClientService::class.java).create()

        // The handshake went through; the licence check, which stays in force, turns the phone away.
        assertEquals("license", await("the refusal") { Client.refused })
        assertTrue(bridge.get().peers.isEmpty())

        // The settings tab of the app as its start shows it tells why.
        settingsTabShows(app.getString(R.string.client_refused_license_title))
    }
}
