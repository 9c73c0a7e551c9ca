package app.zenvavan.protocol

import org.junit.Assert.assertEquals
import org.junit.Test

class CatchUpTest {
    @Test
    fun shortJitterIsKeptAndLagIsCutBack() {
        val catchUp = CatchUp()
        // A queue at or under the target never loses frames.
        repeat(100) { assertEquals(0, catchUp.afterAdd(CatchUp.TARGET)) }
        // Over the target for less than the patience, then back: nothing dropped, count restarts.
        repeat(CatchUp.PATIENCE - 1) { assertEquals(0, catchUp.afterAdd(6)) }
        assertEquals(0, catchUp.afterAdd(3))
        assertEquals(0, catchUp.ticks)
        // Held over the target for the whole patience: cut back to the target.
        repeat(CatchUp.PATIENCE - 1) { assertEquals(0, catchUp.afterAdd(6)) }
        assertEquals(6 - CatchUp.TARGET, catchUp.afterAdd(6))
        assertEquals(0, catchUp.ticks)
        // Past the limit: cut at once.
        assertEquals(CatchUp.LIMIT + 1 - CatchUp.TARGET, catchUp.afterAdd(CatchUp.LIMIT + 1))
        assertEquals(6 - CatchUp.TARGET + CatchUp.LIMIT + 1 - CatchUp.TARGET, catchUp.dropped)
    }
}
