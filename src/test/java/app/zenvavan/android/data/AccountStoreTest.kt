/*
 * Checks AccountStore on licences and on sign-out. A licence signed with a freshly generated EC
 * key, not the app's, is dropped. It leaves the state at CHECK_NEEDED and writes no clock offset.
 * Signing out ends the session but keeps the server URL.
 */
package app.zenvavan.android.data

import android.content.Context
import android.util.Base64
import org.robolectric.RuntimeEnvironment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.KeyPairGenerator
import java.security.Signature

@RunWith(RobolectricTestRunner::class)
class AccountStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /** A licence for this device, signed by a key of the test's own: not the app's. */
    private fun foreignLicence(store: AccountStore): JSONObject {
        val now = System.currentTimeMillis()
        // The expiry is a day out (86,400,000 ms) and until is an hour out (3,600,000 ms). The
        // body is well-formed and in date, so only the signature is wrong.
        val body = JSONObject().put("device", store.deviceId).put("exp", now + 86_400_000)
            .put("until", now + 3_600_000).put("iat", now).toString().toByteArray()
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val sig = Signature.getInstance("SHA256withECDSA").run {
            initSign(keys.private); update(body); sign()
        }
        return JSONObject().put("data", Base64.encodeToString(body, Base64.NO_WRAP))
            .put("sig", Base64.encodeToString(sig, Base64.NO_WRAP))
    }

    @Test
    fun aLicenceNotSignedByTheAppsKeyNeedsACheck() {
        val store = AccountStore(context)
        assertEquals(License.State.CHECK_NEEDED, store.licenseState)

        // A token is stored first, as a real sign-in leaves one, before saveUser is given the
        // licence.
        store.prefs.edit().putString("token", "t").apply()
        store.saveUser(JSONObject().put("tel", "+15550100").put("license", foreignLicence(store)))

        assertNull(store.license)
        assertEquals(License.State.CHECK_NEEDED, store.licenseState)
        assertFalse(store.prefs.contains("clock_offset"))
    }

    @Test
    fun signOutKeepsTheServerAddress() {
        val store = AccountStore(context)
        // Both the server URL and the token are written before saveUser, so the test shows which
        // of the two signOut clears.
        store.prefs.edit().putString("server_url", "http://127.0.0.1:8080/").putString("token", "t").apply()
        store.saveUser(JSONObject().put("tel", "+15550100").put("push_url", "http://plain/"))
        assertFalse(store.prefs.contains("push_url"))
        store.signOut()
        assertFalse(store.signedIn)
        assertEquals("http://127.0.0.1:8080/", store.serverUrl)
    }
}
