/*
 * Immutable record of one copied media file: its name, path, title, size in bytes and creation
 * time in epoch milliseconds.
 */
package `in`.torrelia.ayatrepeat.domain

data class CopiedMediaItem(
    val fileName: String,
    val filePath: String,
    val displayTitle: String,
    val sizeBytes: Long,
    val createdAtEpochMs: Long
)
