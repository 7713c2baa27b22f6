/*
 * Names the three custom session actions that PlaybackService accepts and the Bundle keys for
 * their arguments, so sender and service must use the same exact strings.
 */
package `in`.torrelia.ayatrepeat.playback

object PlaybackCommands {
    const val ACTION_CONFIGURE_LOOP = "in.torrelia.ayatrepeat.action.CONFIGURE_LOOP"
    const val ACTION_UPDATE_REPEAT = "in.torrelia.ayatrepeat.action.UPDATE_REPEAT"
    const val ACTION_STOP_AND_CLEAR = "in.torrelia.ayatrepeat.action.STOP_AND_CLEAR"

    /**
     * Argument keys; changing a value breaks any caller still sending the old key.
     */
    const val EXTRA_MEDIA_URI = "extra_media_uri"
    const val EXTRA_TITLE = "extra_title"
    const val EXTRA_SUBTITLE = "extra_subtitle"
    const val EXTRA_FULL_DURATION_MS = "extra_full_duration_ms"
    const val EXTRA_CLIP_START_MS = "extra_clip_start_ms"
    const val EXTRA_CLIP_END_MS = "extra_clip_end_ms"
    const val EXTRA_SEEK_ABSOLUTE_MS = "extra_seek_absolute_ms"
    const val EXTRA_REPEAT_CONTINUOUSLY = "extra_repeat_continuously"
    const val EXTRA_AUTO_PLAY = "extra_auto_play"
    const val EXTRA_IS_VIDEO = "extra_is_video"
}
