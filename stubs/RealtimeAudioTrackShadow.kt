package `in`.torrelia.ayatrepeat.stubs

// Stand-in for the device's audio output under Robolectric: an AudioTrack shadow that plays PCM
// at the track's sample rate against Robolectric's clock, so that a looping clip takes its real time.

import android.media.AudioFormat
import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import java.nio.ByteBuffer

/**
 * Test-only AudioTrack shadow. Robolectric's ShadowAudioTrack accepts any amount of PCM and reports
 * every written frame as played at once (playback head = bytes written / frame size), so ExoPlayer
 * plays a whole clip within one step of the clock. This shadow plays frames at the track's sample
 * rate against Robolectric's SystemClock (advanced by ShadowLooper.idleFor) and accepts data only
 * up to the track's buffer size. ExoPlayer's AudioTrackPositionTracker also reads System.nanoTime()
 * (real time), so a test should advance the clock in small steps and sleep about as long in real
 * time.
 */
@Implements(AudioTrack::class)
class RealtimeAudioTrackShadow : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack

    private var writtenFrames = 0L
    private var playedBeforeRun = 0L
    private var runStartMs = -1L

    private fun frameSize(): Int {
        val bytesPerSample = when (track.audioFormat) {
            AudioFormat.ENCODING_PCM_8BIT -> 1
            AudioFormat.ENCODING_PCM_24BIT_PACKED -> 3
            AudioFormat.ENCODING_PCM_32BIT, AudioFormat.ENCODING_PCM_FLOAT -> 4
            else -> 2
        }
        return bytesPerSample * track.channelCount
    }

    private fun playedFrames(): Long {
        val running =
            if (runStartMs < 0) 0 else (SystemClock.elapsedRealtime() - runStartMs) * track.sampleRate / 1000
        return minOf(writtenFrames, playedBeforeRun + running)
    }

    private fun accept(sizeInBytes: Int): Int {
        val fs = frameSize()
        val free = track.bufferSizeInFrames - (writtenFrames - playedFrames())
        val frames = minOf((sizeInBytes / fs).toLong(), maxOf(free, 0L))
        writtenFrames += frames
        return (frames * fs).toInt()
    }

    @Implementation
    override fun native_write_byte(
        audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, format: Int, isBlocking: Boolean,
    ): Int {
        val n = accept(sizeInBytes)
        if (n > 0) super.native_write_byte(audioData, offsetInBytes, n, format, isBlocking)
        return n
    }

    @Implementation
    override fun native_write_native_bytes(
        audioData: ByteBuffer, positionInBytes: Int, sizeInBytes: Int, format: Int, blocking: Boolean,
    ): Int {
        val n = accept(sizeInBytes)
        if (n > 0) super.native_write_native_bytes(audioData, positionInBytes, n, format, blocking)
        return n
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int = playedFrames().toInt()

    @Implementation
    protected fun native_start() {
        if (runStartMs < 0) runStartMs = SystemClock.elapsedRealtime()
    }

    @Implementation
    protected fun native_pause() {
        playedBeforeRun = playedFrames()
        runStartMs = -1
    }

    /** stop() on a streaming track plays out what was written; playedFrames() is capped by it. */
    @Implementation
    protected fun native_stop() = Unit

    @Implementation
    override fun flush() {
        super.flush()
        writtenFrames = 0
        playedBeforeRun = 0
        if (runStartMs >= 0) runStartMs = SystemClock.elapsedRealtime()
    }
}
