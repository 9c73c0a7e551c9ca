// Stands for the class that R8 merged Kotlin's own helpers into (ranges, comparisons, results, list builders); each hands on to Kotlin.
package rikka.sui

object Sui {
    @JvmStatic
    fun coerceIn(value: Int, minimumValue: Int, maximumValue: Int) = value.coerceIn(minimumValue, maximumValue)

    @JvmStatic
    fun <T : Comparable<*>> compareValues(a: T?, b: T?) = kotlin.comparisons.compareValues(a, b)

    /** Rethrows the failure a coroutine resumed with. */
    @JvmStatic
    fun throwOnFailure(result: Any?) = Result<Any?>(result).throwOnFailure()

    @JvmStatic
    fun throwIndexOverflow(): Nothing = throw ArithmeticException("Index overflow has happened.")

    @JvmStatic
    fun <E> createListBuilder(): MutableList<E> = ArrayList()

    @JvmStatic
    fun <E> build(builder: MutableList<E>): List<E> = builder.toList()
}
