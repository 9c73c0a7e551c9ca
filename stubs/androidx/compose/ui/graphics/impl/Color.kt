// Stands for Color's value-class helpers (equals-impl0, toString-impl) under the names the app's Java bodies call, which Java cannot call by their JVM names.
package androidx.compose.ui.graphics.impl

object Color {
    @JvmStatic
    fun equals_impl0(a: Long, b: Long) = androidx.compose.ui.graphics.Color(a.toULong()) == androidx.compose.ui.graphics.Color(b.toULong())

    @JvmStatic
    fun toString_impl(value: Long) = androidx.compose.ui.graphics.Color(value.toULong()).toString()
}
