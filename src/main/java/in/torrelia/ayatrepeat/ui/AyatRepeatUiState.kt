/*
 * Holds one immutable snapshot of the repeat player's screen: media source, loop bounds, playback
 * and service flags, YouTube input, saved presets, sheets and update notice. Every field has a
 * default, so the no-argument constructor yields a complete initial state, and as a data class
 * each change is made by copying with new values.
 */
package `in`.torrelia.ayatrepeat.ui

import android.net.Uri
import `in`.torrelia.ayatrepeat.domain.CopiedMediaItem
import `in`.torrelia.ayatrepeat.domain.LoopPreset
import `in`.torrelia.ayatrepeat.domain.SavedLoopPreset
import `in`.torrelia.ayatrepeat.domain.SourceMode
import `in`.torrelia.ayatrepeat.domain.UpdateManifest
import `in`.torrelia.ayatrepeat.domain.YoutubeUrlParser

/**
 * By default the loop spans 0 to 10,000 ms with the SEC_10 preset and continuous repeat on.
 */
data class AyatRepeatUiState(
    val sourceMode: SourceMode = SourceMode.LOCAL_AUDIO,
    val mediaUri: String = "",
    val mediaTitle: String = "",
    val mediaSubtitle: String = "",
    val mediaDurationMs: Long = 0L,
    val mediaIsVideo: Boolean = false,
    val mediaIsAppOwnedCopy: Boolean = false,
    val waveformBars: List<Float> = defaultIdleWaveform(),
    val currentPositionMs: Long = 0L,
    val loopStartMs: Long = 0L,
    val loopEndMs: Long = 10_000L,
    val selectedPreset: LoopPreset = LoopPreset.SEC_10,
    val repeatContinuously: Boolean = true,
    val isPlaying: Boolean = false,
    val isServiceConnected: Boolean = false,
    val isLoopConfiguredInService: Boolean = false,
    val statusMessage: String? = null,
    val statusIsError: Boolean = false,
    val playerIsBuffering: Boolean = false,
    val pendingSafCopyUri: Uri? = null,
    val youtubeInputText: String = "",
    val youtubeLink: YoutubeUrlParser.ParsedYoutubeLink? = null,
    val youtubeValidationError: String? = null,
    val savedPresets: List<SavedLoopPreset> = emptyList(),
    val appOwnedMediaItems: List<CopiedMediaItem> = emptyList(),
    val showSavedLoopsSheet: Boolean = false,
    val showCustomLoopSheet: Boolean = false,
    val availableUpdate: UpdateManifest? = null,
) {
    /**
     * Needs both a non-blank URI and a positive duration, so a URI with a duration still at 0
     * gives false.
     */
    val hasPlayableLocalMedia: Boolean
        get() = mediaUri.isNotBlank() && mediaDurationMs > 0L

    /**
     * Clamped at zero, so start 8000 and end 5000 gives 0 rather than -3000.
     */
    val selectedSegmentDurationMs: Long
        get() = (loopEndMs - loopStartMs).coerceAtLeast(0L)

    companion object {
        // Builds a new fixed list of 40 bar heights, from 0.22 to 0.96, on each call.
        fun defaultIdleWaveform(): List<Float> {
            return listOf(
                0.24f, 0.36f, 0.50f, 0.30f, 0.62f, 0.46f, 0.74f, 0.84f, 0.52f, 0.66f,
                0.78f, 0.44f, 0.60f, 0.80f, 0.94f, 0.64f, 0.86f, 0.96f, 0.70f, 0.88f,
                0.58f, 0.78f, 0.92f, 0.50f, 0.66f, 0.76f, 0.42f, 0.82f, 0.56f, 0.38f,
                0.26f, 0.48f, 0.72f, 0.60f, 0.40f, 0.54f, 0.68f, 0.45f, 0.32f, 0.22f
            )
        }
    }
}
