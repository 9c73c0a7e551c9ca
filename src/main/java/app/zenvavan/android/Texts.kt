package app.zenvavan.android

import org.json.JSONObject

/** Persian and Arabic-Indic digits as ASCII digits, so "۱۱" reads as "11"; other text stays. */
fun normalizeDigits(text: String): String = buildString(text.length) {
    for (c in text) append(
        when (c) {
            in '\u06F0'..'\u06F9' -> '0' + (c - '\u06F0')
            in '\u0660'..'\u0669' -> '0' + (c - '\u0660')
            else -> c
        }
    )
}

/** A JSON object from alternating keys and values: ttlMap("t", "battery", "level", 80). */
fun ttlMap(vararg kv: Any?): JSONObject {
    val json = JSONObject()
    for (i in 0 until kv.size - 1 step 2) json.put(kv[i].toString(), kv[i + 1] ?: JSONObject.NULL)
    return json
}
