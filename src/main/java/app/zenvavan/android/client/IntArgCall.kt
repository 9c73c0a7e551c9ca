package app.zenvavan.android.client

/** `{ onValue(value) }` — a captured int passed straight along. */
class IntArgCall(
    private val onValue: (Int) -> Unit,
    private val value: Int,
    private val classId: Int,
) : Function0<Unit> {
    /**
     * Every class forwards the same captured value exactly once.
     */
    override fun invoke() {
        when (classId) {
            0 -> onValue(value)
            else -> onValue(value)
        }
    }
}
