package app.zenvavan.android.client

import android.media.AudioRecord
import android.media.AudioTrack
import android.media.audiofx.AudioEffect

import app.zenvavan.protocol.CatchUp
import app.zenvavan.protocol.Frame

import java.io.IOException

import kotlin.collections.ArrayDeque

/**
 * Call audio state. The reader's audio frames go into [queue], trimmed by
 * [CatchUp]; [speak] plays it, [listen] sends the microphone and [silence] keeps the link fed
 * with silent frames when there is no microphone.
 */
object ClientAudio {
    /**
     * Lock on the queue itself for every access, since ArrayDeque is not thread-safe.
     */
    val queue = ArrayDeque<ShortArray>()
    @Volatile var running = false
    var recorder: AudioRecord? = null
    var track: AudioTrack? = null
    val catchUp = CatchUp()
    @Volatile var underruns = 0
    @Volatile var drops = 0                   // frames dropped from the queue to catch up

    @Volatile var muted = false

    /** Frames missing from the sequence numbers of received audio. */
    @Volatile var lost = 0

    var threads: List<Thread> = emptyList()
    var effects: List<AudioEffect> = emptyList()

    /** Copies one reader frame into the playback queue. */
    fun onFrame(audio: Frame.Audio) {
        if (!running) return
        // A gap counts as lost frames: last 7 then 10 adds 2. Late or repeated frames add nothing.
        if (lastSeq >= 0 && audio.seq > lastSeq + 1) lost += audio.seq - lastSeq - 1
        lastSeq = audio.seq
        received++
        synchronized(queue) {
            queue.addLast(audio.pcm)
            // CatchUp gives how many oldest frames to drop for the new size; each one counts in
            // drops.
            repeat(catchUp.afterAdd(queue.size)) { queue.removeFirst(); drops++ }
        }
    }

    /**
     * Plays the queue until audio stops. A queue that runs dry while playing counts as an
     * underrun; the blocking write paces the loop.
     */
    fun speak(track: AudioTrack) {
        var playing = false
        while (running) {
            val pcm = synchronized(queue) { queue.removeFirstOrNull() }
            if (pcm == null) {
                if (playing) underruns++
                playing = false
                Thread.sleep(10)
                continue
            }
            playing = true
            if (track.write(pcm, 0, pcm.size) < 0) break
        }
    }

    /** Sends the microphone in 20 ms frames (320 samples) while audio runs; muted, the frames are silent. */
    fun listen(recorder: AudioRecord) {
        val frame = ShortArray(320)
        while (running) {
            val read = recorder.read(frame, 0, frame.size)
            if (read < 0) break
            if (read == 0) continue
            // Write failures are ignored, as in silence(); the link's own loop notices a dead socket.
            try { Client.link?.writer?.sendAudio(if (muted) ShortArray(read) else frame.copyOf(read)) } catch (_: IOException) {}
        }
    }

    /** Sends a silent frame every 20 ms while audio is running. */
    fun silence() {
        // One all-zero frame, reused on every tick.
        val silence = ShortArray(320)
        var next = System.nanoTime()
        while (running) {
            // Write failures are ignored; only running going false ends the loop.
            try { Client.link?.writer?.sendAudio(silence) } catch (_: IOException) {}
            // The deadline moves on from the last one, not from now, so sends don't drift; after a
            // late tick the next send goes at once.
            next += 20_000_000L
            val wait = next - System.nanoTime()
            if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
        }
    }

    /** Tears audio down. */
    fun stop() {
        // Check and clear under one lock so only one caller tears down.
        synchronized(this) { if (!running) return; running = false }
        try { recorder?.stop() } catch (t: Throwable) {}
        try { track?.pause(); track?.flush() } catch (t: Throwable) {}
        // Bounded wait for the audio threads.
        for (t in threads) t.join(500)
        for (fx in effects) try { fx.release() } catch (t: Throwable) {}
        effects = emptyList()
        try { recorder?.release() } catch (t: Throwable) {}
        try { track?.release() } catch (t: Throwable) {}
        recorder = null
        track = null
        Client.log("audio off: received ${received}, lost ${lost}, underruns ${underruns}, drops ${drops}")
        Client.changed()
    }

    @Volatile var received = 0
    @Volatile var lastSeq = -1
}
