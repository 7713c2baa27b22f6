/*
 * Immutable value holding one media item's URI, display labels, length in milliseconds, video and
 * app-copy flags, and waveform bar heights.
 */
package `in`.torrelia.ayatrepeat.data

data class ValidatedLocalMedia(
    val uriString: String,
    val displayTitle: String,
    val subtitle: String,
    val durationMs: Long,
    val isVideo: Boolean,
    val isAppOwnedCopy: Boolean,
    val waveformBars: List<Float>
)
