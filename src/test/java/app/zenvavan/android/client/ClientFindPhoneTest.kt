/*
 * Opens settings and taps the ring-phone row, whose label is built from PhoneKey.peer(). It then
 * checks that the bridge receives a find_phone frame with on set to true.
 */
package app.zenvavan.android.client

import app.zenvavan.android.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A tall screen, so that the whole settings list is laid out.
@Config(qualifiers = "w411dp-h2400dp")
@RunWith(RobolectricTestRunner::class)
class ClientFindPhoneTest {
    private val bridge = LoopbackBridge(ByteArray(32) { (it * 7).toByte() })

    @After
    fun close() = bridge.close()

    @Test
    fun ringPhoneRowAsksTheBridgeToRing() {
        val screen = ClientAppScreen(bridge)
        screen.tap(screen.app.getString(R.string.screen_settings))
        screen.tap(screen.app.getString(R.string.ios_ring_phone, PhoneKey.peer()))
        assertEquals(true, bridge.frame("find_phone").getBoolean("on"))
    }
}
