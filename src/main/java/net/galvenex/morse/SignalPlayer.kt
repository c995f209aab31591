package net.galvenex.morse

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.sin

// The Morse tone, a sine wave played through an AudioTrack on the music stream
object SignalPlayer {
    private const val SAMPLE_RATE = 44100
    private const val FREQUENCY = 700

    /**
     * 20 ms of the tone as 16-bit little-endian samples, a whole number of periods, so that it
     * repeats without a click
     */
    private val samples = ByteArray(SAMPLE_RATE / 50 * 2).also {
        for (i in 0 until it.size / 2) {
            val sample = (sin(2 * PI * FREQUENCY * i / SAMPLE_RATE) * Short.MAX_VALUE).toInt()
            it[2 * i] = sample.toByte()
            it[2 * i + 1] = (sample shr 8).toByte()
        }
    }

    /** Plays the tone for timeMs on its own thread and returns at once */
    fun playTone(timeMs: Long) {
        val length = SAMPLE_RATE * timeMs / 1000 * 2
        thread { play { written -> minOf(length - written, samples.size.toLong()).toInt() } }
    }

    /** Plays the tone until keyHeld turns false */
    fun playUntil(keyHeld: AtomicBoolean) {
        play { if (keyHeld.get()) samples.size else 0 }
    }

    /** Writes the tone while nextLength, given the bytes written so far, asks for more */
    @Suppress("DEPRECATION")
    private fun play(nextLength: (Long) -> Int) {
        val bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val track = AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT, maxOf(bufferSize, samples.size), AudioTrack.MODE_STREAM)
        track.play()
        var written = 0L
        var length = nextLength(written)
        while (length > 0) {
            val count = track.write(samples, 0, length)
            if (count <= 0) {
                break
            }
            written += count
            length = nextLength(written)
        }
        track.stop()
        track.release()
    }
}
