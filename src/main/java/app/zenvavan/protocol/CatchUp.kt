package app.zenvavan.protocol

/**
 * Keeps a playback queue of 20 ms frames from lagging behind the far end. A queue that stays
 * longer than [TARGET] frames for [PATIENCE] adds in a row is cut back to [TARGET]; one longer
 * than [LIMIT] is cut back at once. Short bursts of jitter are left alone.
 */
class CatchUp {
    /** Adds in a row that found the queue longer than [TARGET]. */
    var ticks = 0

    /** Frames this has told the caller to drop. */
    var dropped = 0

    /** How many of the oldest frames to drop now that the queue holds [size]. */
    fun afterAdd(size: Int): Int {
        val drop = when {
            size > LIMIT -> size - TARGET
            size > TARGET -> if (++ticks >= PATIENCE) size - TARGET else 0
            else -> 0
        }
        // A short queue or a cut starts the count again.
        if (drop > 0 || size <= TARGET) ticks = 0
        dropped += drop
        return drop
    }

    companion object {
        /** 80 ms, the playback buffer's own length. */
        const val TARGET = 4

        /** One second of frames. */
        const val PATIENCE = 50

        /** 240 ms. */
        const val LIMIT = 12
    }
}
