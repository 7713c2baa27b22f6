/*
 * Holds one saved loop as plain values: a recording reference and title, start and end in
 * milliseconds, a repeat flag and a creation time.
 */
package `in`.torrelia.ayatrepeat.domain

data class SavedLoopPreset(
    val id: String,
    val name: String,
    val mediaUri: String,
    val mediaTitle: String,
    val isAppOwnedCopy: Boolean,
    val startMs: Long,
    val endMs: Long,
    val presetKey: String,
    val repeatContinuously: Boolean,
    val createdAtEpochMs: Long,
)
