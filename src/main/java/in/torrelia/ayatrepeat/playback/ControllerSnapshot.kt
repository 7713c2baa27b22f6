package `in`.torrelia.ayatrepeat.playback

import androidx.media3.common.Player

/**
 * Defaults describe a disconnected, idle controller; all millisecond positions are absolute within
 * the full media.
 */
data class ControllerSnapshot(
    val isConnected: Boolean = false,
    val isPlaying: Boolean = false,
    val playbackState: Int = Player.STATE_IDLE,
    val repeatMode: Int = Player.REPEAT_MODE_ONE,
    val activeMediaUri: String = "",
    val clipStartMs: Long = 0L,
    val clipEndMs: Long = 0L,
    val fullDurationMs: Long = 0L,
    val currentAbsolutePositionMs: Long = 0L,
    val playerError: String? = null
)
