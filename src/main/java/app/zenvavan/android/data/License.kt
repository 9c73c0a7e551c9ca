package app.zenvavan.android.data

import android.util.Base64

import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec

/**
 * A device licence with its expiry, recheck deadline and issue time.
 */
data class License(val device: String, val expiresAt: Long, val checkBefore: Long, val issuedAt: Long) {

    enum class State { ACTIVE, EXPIRED, CHECK_NEEDED }

    companion object {
        /**
         * Parsed once, on first access. If parsing throws, the exception reaches that caller and
         * the next access tries again.
         */
        val key: PublicKey by lazy {
            // Base64 of the EC public key in X.509 form.
            val encoded =
                "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE6HZ6KK+5ZShHjQe6xaCVi4k5hiB5" +
                    "ZnLMiV2pshPlfvqjbk0305/EA9IzaoAFVf9p+f00NvhCTGMkONNjUghrtg=="
            KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(Base64.decode(encoded, Base64.DEFAULT)))
        }
    }
}
