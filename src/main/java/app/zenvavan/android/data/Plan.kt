/*
 * Immutable value holding a plan's identity, prices, length in days and flags.
 */
package app.zenvavan.android.data

data class Plan(
    val id: Int,
    val name: String,
    val description: String?,
    val price: Long,
    val days: Int,
    val trial: Boolean,
    val available: Boolean,
    val listPrice: Long,
    val discountPercent: Int,
)
