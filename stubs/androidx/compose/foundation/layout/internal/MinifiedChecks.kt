// Stands for foundation-layout's internal check helpers under the file-facade name the decompiled bodies use.
package androidx.compose.foundation.layout.internal

typealias InlineClassHelperKt = MinifiedChecks

object MinifiedChecks {
    @JvmStatic
    fun throwIllegalArgumentException(message: String): Nothing = throw IllegalArgumentException(message)
}
