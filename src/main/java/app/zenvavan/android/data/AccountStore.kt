/*
 * Keeps the signed-in account's token, profile, subscription and signed license in a private
 * "account" preference file, and derives a license state from them. saveUser writes the server's
 * user object; it stores the license data and signature first and then reads license, so a
 * verified license can set clock_offset and time_seen. license checks an ECDSA signature over the
 * decoded data and caches the result by the raw text, so unchanged preferences skip verification.
 * licenseState combines the license, sign-in status, device id and the adjusted clock, and signOut
 * removes these keys.
 */
package app.zenvavan.android.data

import android.content.Context
import android.provider.Settings
import android.util.Base64
import app.zenvavan.android.Prefs
import org.json.JSONObject

/**
 * Account state kept in the "account" preferences.
 */
class AccountStore(private val context: Context) {
    val prefs = context.applicationContext
        .getSharedPreferences("account", Context.MODE_PRIVATE)
    val serverUrl: String
        get() = prefs.getString("server_url", null)
            ?.takeIf { !it.contains("old-host.example") } ?: "https://service.example/api/v1/"
    /**
     * Read once at construction; licenseState compares it with the license's device field.
     */
    val deviceId: String = Settings.Secure.getString(
        context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"

    val signedIn get() = prefs.getString("token", null) != null

    /** Signed license data, verified against [License.key] and cached by its raw text. */
    @Volatile var cached: Pair<String, License?>? = null
    val license: License?
        get() {
            val data = prefs.getString("license_data", null) ?: return null
            val sig = prefs.getString("license_sig", null) ?: return null
            // The cache key is data followed by sig; a hit returns the earlier result without
            // verifying again, even when that result is null.
            cached?.let { (raw, parsed) ->
                if (raw == data + sig) return parsed
            }
            // Bad Base64, a failed signature, malformed JSON or a missing field all give null
            // instead of an exception.
            val parsed = runCatching {
                val body = Base64.decode(data, Base64.DEFAULT)
                val signature = java.security.Signature.getInstance("SHA256withECDSA")
                signature.initVerify(License.key)
                signature.update(body)
                if (!signature.verify(Base64.decode(sig, Base64.DEFAULT))) return@runCatching null
                val fields = JSONObject(String(body, Charsets.UTF_8))
                License(
                    device = fields.getString("device"),
                    expiresAt = fields.getLong("exp"),
                    checkBefore = fields.getLong("until"),
                    issuedAt = fields.getLong("iat"))
            }.getOrNull()
            // Failed results are cached as well, so rereading the same bad pair does not repeat
            // the work.
            cached = data + sig to parsed
            return parsed
        }

    @Volatile var lastCheck = 0L

    val licenseState: License.State
        get() {
            val current = license ?: return License.State.CHECK_NEEDED
            if (!signedIn) return License.State.CHECK_NEEDED
            // saveUser sets clock_offset to the license issue time minus local time, so this value
            // tracks the issuer's clock rather than the device's.
            val now = System.currentTimeMillis() + prefs.getLong("clock_offset", 0L)
            val seen = prefs.getLong("time_seen", 0L)
            // time_seen is written at most once a minute. Example: with seen at 1,000,000, now at
            // 1,050,000 writes nothing, but 1,070,000 is stored.
            if (now > seen + 60_000) prefs.edit().putLong("time_seen", now).apply()
            if (deviceId != current.device) return License.State.CHECK_NEEDED
            // clock set back more than an hour before the latest known time
            if (now < current.issuedAt.coerceAtLeast(seen) - 3_600_000L) {
                return License.State.CHECK_NEEDED
            }
            // Expiry is tested before checkBefore, so a license past both reports EXPIRED.
            if (now >= current.expiresAt) return License.State.EXPIRED
            if (now >= current.checkBefore) return License.State.CHECK_NEEDED
            return License.State.ACTIVE
        }

    fun saveSubscription(subscription: JSONObject?) {
        if (subscription == null) return
        val expires = subscription.optString("expires_at")
            .takeIf { it.isNotEmpty() && it != "null" }
        // An absent, "null" or unparseable ISO-8601 timestamp is stored as 0.
        val millis = expires?.let { runCatching {
            java.time.OffsetDateTime.parse(it).toInstant().toEpochMilli()
        }.getOrNull() } ?: 0L
        prefs.edit().putLong("expires_at", millis).apply()
        // A null subscription returns early and writes neither key.
        prefs.edit().putLong("last_sync", System.currentTimeMillis()).apply()
    }

    fun saveUser(user: JSONObject) {
        prefs.edit().putString("tel", user.optString("tel")).apply()
        prefs.edit().putString("referral_code", user.optString("referral_code")).apply()
        prefs.edit().putBoolean("trial_available", user.optBoolean("trial_available")).apply()
        // the push address is kept only when it is https
        val pushUrl = user.optString("push_url")
        if (pushUrl.startsWith("https://")) prefs.edit().putString("push_url", pushUrl).apply()
        saveSubscription(user.optJSONObject("subscription"))
        // a valid license also sets the clock offset from its issue time
        user.optJSONObject("license")?.let {
            // Written before license is read, so the getter sees the new pair and misses the
            // cache.
            prefs.edit()
                .putString("license_data", it.optString("data"))
                .putString("license_sig", it.optString("sig"))
                .apply()
            // Only a license that verifies moves the clock; time_seen is reset to the issue time,
            // even if that is lower than before.
            license?.let { fresh ->
                prefs.edit()
                    .putLong("clock_offset", fresh.issuedAt - System.currentTimeMillis())
                    .putLong("time_seen", fresh.issuedAt)
                    .apply()
            }
        }
    }

    /** Reads the user again from the account server (plan, licence); a failure keeps what is stored. */
    fun refresh() {
        // Any exception from the request, a missing "user" object or saving is dropped.
        runCatching { saveUser(Prefs(context, this).call("GET", "me").getJSONObject("user")) }
    }

    fun signOut() {
        // server_url and push_url are left in place.
        prefs.edit().remove("token").remove("tel").remove("referral_code").remove("expires_at")
            .remove("trial_available").remove("last_sync")
            .remove("license_data").remove("license_sig").remove("time_seen").remove("clock_offset")
            .apply()
    }
}
