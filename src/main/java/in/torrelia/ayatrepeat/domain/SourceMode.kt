/*
 * Lists the two kinds of playback source: local audio or YouTube.
 */
package `in`.torrelia.ayatrepeat.domain

enum class SourceMode {
    LOCAL_AUDIO,
    YOUTUBE,
}
