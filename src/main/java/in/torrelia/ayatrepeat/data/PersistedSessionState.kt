/*
 * Groups the session values kept between runs: which media is selected and where it stands, the
 * loop bounds and preset, the repeat mode, the last YouTube link, saved presets and the dismissed
 * update version code.
 */
package `in`.torrelia.ayatrepeat.data

import `in`.torrelia.ayatrepeat.domain.LoopPreset
import `in`.torrelia.ayatrepeat.domain.SavedLoopPreset
import `in`.torrelia.ayatrepeat.domain.SourceMode

/**
 * The defaults describe a fresh session: an empty media URI, position 0, and a 0–10,000 ms loop
 * alongside the SEC_10 preset.
 */
data class PersistedSessionState(
    val sourceMode: SourceMode = SourceMode.LOCAL_AUDIO,
    val mediaUri: String = "",
    val mediaTitle: String = "",
    val mediaSubtitle: String = "",
    val mediaDurationMs: Long = 0L,
    val mediaIsVideo: Boolean = false,
    val mediaIsAppOwnedCopy: Boolean = false,
    val lastPositionMs: Long = 0L,
    val loopStartMs: Long = 0L,
    val loopEndMs: Long = 10_000L,
    val selectedPreset: LoopPreset = LoopPreset.SEC_10,
    val repeatContinuously: Boolean = true,
    val lastYoutubeUrl: String = "",
    val savedPresets: List<SavedLoopPreset> = emptyList(),
    val dismissedUpdateVersionCode: Int = 0,
)
