/*
 * Click handler that does nothing, for places that need a () -> Unit.
 */
package app.zenvavan.android.client

object ChatScreenNoopAction : () -> Unit {
    override fun invoke() {}
}
