/*
 * Pulls a one-time code out of message text. A code is found only when the lowercased text
 * contains a keyword as a substring. The first run of four to eight digits is then returned.
 */
package app.zenvavan.android.client

import java.util.Locale

abstract class Otp {
    companion object {
        @JvmField
        val keywords =
            listOf(
                "code",
                "otp",
                "pin",
                "password",
                "passcode",
                "verification",
                "کد",
                "رمز",
                "تایید",
                "تأیید",
                "یکبارمصرف",
                "یکبار مصرف",
            )

        @JvmField
        val digits = Regex("(?<![0-9])[0-9]{4,8}(?![0-9])")

        @JvmStatic
        fun code(text: String): String? {
            val lower = text.lowercase(Locale.ROOT)
            // The match is on substrings, so "shopping" passes because it contains "pin".
            if (keywords.none { lower.contains(it) }) {
                return null
            }
            // Persian and Arabic-Indic digits are read as ASCII digits
            val normalized = buildString {
                lower.forEach { c ->
                    append(
                        when (val code = c.code) {
                            in 1776..1785 -> '0' + (code - 1776)
                            in 1632..1641 -> '0' + (code - 1632)
                            else -> c
                        },
                    )
                }
            }
            // The lookarounds reject longer runs, so "code 123456789" gives null and "code: 4821"
            // gives "4821".
            return digits.find(normalized)?.value
        }
    }
}
