/*
 * Runs a media session service that plays one clipped media item at a time, looping a start–end
 * window of a source. onCreate builds the notification provider, an ExoPlayer set up for spoken
 * media and a MediaSession that uses LoopSessionCallback. Both objects are kept in fields that the
 * callback reads and that onDestroy releases. Connecting controllers are granted three custom
 * commands: one loads a validated clip, one toggles looping, and one empties the player and stops
 * the service. Commands that arrive while the player field is null get an invalid-state error.
 */
package `in`.torrelia.ayatrepeat.playback

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionError
import androidx.media3.session.SessionResult

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

import `in`.torrelia.ayatrepeat.MainActivity
import `in`.torrelia.ayatrepeat.R
import `in`.torrelia.ayatrepeat.domain.LoopValidator

class PlaybackService : MediaSessionService() {
    /**
     * Both are set together at the end of onCreate and nulled in onDestroy; the callback treats a
     * null player as an invalid state.
     */
    private var mediaSession: MediaSession? = null
    private var player: ExoPlayer? = null

    override fun onCreate() {
        super.onCreate()

        // The notification uses the app's channel name and its own small icon instead of the
        // provider defaults.
        setMediaNotificationProvider(
            DefaultMediaNotificationProvider.Builder(applicationContext)
                .setChannelName(R.string.notification_channel_name)
                .build()
                .apply {
                    setSmallIcon(R.drawable.ic_notification_headphones)
                }
        )

        // The speech content type, passed with the true flag to setAudioAttributes, lets ExoPlayer
        // handle audio focus itself.
        val attributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
            .build()

        // WAKE_MODE_LOCAL holds a CPU wake lock during playback so the loop keeps running with the
        // screen off, and noisy-audio handling pauses when output leaves headphones.
        val exoPlayer = ExoPlayer.Builder(this)
            .setAudioAttributes(attributes, true)
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_LOCAL)
            .build()
            .apply {
                // Default loop mode until ACTION_CONFIGURE_LOOP or ACTION_UPDATE_REPEAT overwrites
                // it.
                repeatMode = Player.REPEAT_MODE_ONE
            }

        // SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity instead of stacking a new one
        // when the notification is tapped.
        val openAppIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // A mutability flag is mandatory from Android 12; request code 0 with UPDATE_CURRENT keeps
        // a single PendingIntent that is refreshed.
        val sessionActivity = PendingIntent.getActivity(
            this,
            0,
            openAppIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val session = MediaSession.Builder(this, exoPlayer)
            .setSessionActivity(sessionActivity)
            .setCallback(LoopSessionCallback())
            .build()

        // Fields are assigned only after the session is built, so onGetSession returns null until
        // setup finishes.
        player = exoPlayer
        mediaSession = session
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    /**
     * After the task is removed, the service keeps running only if a loaded, unfinished item is
     * set to play; otherwise it stops the player and itself.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        val exoPlayer = player
        if (exoPlayer == null || !exoPlayer.playWhenReady || exoPlayer.mediaItemCount == 0 || exoPlayer.playbackState == Player.STATE_ENDED) {
            exoPlayer?.stop()
            stopSelf()
        }
    }

    override fun onDestroy() {
        // The session's player is the ExoPlayer from onCreate; it is released before the session,
        // and both fields are cleared so late commands get the invalid-state error.
        mediaSession?.run {
            player.release()
            release()
        }
        mediaSession = null
        player = null
        super.onDestroy()
    }

    /**
     * Inner class so each command reads the service's current player field instead of a copy
     * captured at construction.
     */
    private inner class LoopSessionCallback : MediaSession.Callback {
        override fun onConnect(
            session: MediaSession,
            controller: MediaSession.ControllerInfo
        ): MediaSession.ConnectionResult {
            // Starting from the default grant keeps the standard commands; the three custom
            // actions are added so the session accepts them and passes them on to onCustomCommand.
            val baseResult = super.onConnect(session, controller)
            val availableSessionCommands = baseResult.availableSessionCommands
                .buildUpon()
                .add(SessionCommand(PlaybackCommands.ACTION_CONFIGURE_LOOP, Bundle.EMPTY))
                .add(SessionCommand(PlaybackCommands.ACTION_UPDATE_REPEAT, Bundle.EMPTY))
                .add(SessionCommand(PlaybackCommands.ACTION_STOP_AND_CLEAR, Bundle.EMPTY))
                .build()

            return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailableSessionCommands(availableSessionCommands)
                .setAvailablePlayerCommands(baseResult.availablePlayerCommands)
                .build()
        }

        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle
        ): ListenableFuture<SessionResult> {
            val exoPlayer = this@PlaybackService.player
                ?: return Futures.immediateFuture(SessionResult(SessionError.ERROR_INVALID_STATE))

            return when (customCommand.customAction) {
                PlaybackCommands.ACTION_CONFIGURE_LOOP -> {
                    // Defaults: a blank title becomes "Ayat Repeat", start 0, end 10 000 ms, seek
                    // to the clip start, repeat on, auto-play keeps the current playWhenReady, and
                    // isVideo is false.
                    val mediaUri = args.getString(PlaybackCommands.EXTRA_MEDIA_URI).orEmpty()
                    val title = args.getString(PlaybackCommands.EXTRA_TITLE).orEmpty().ifBlank { "Ayat Repeat" }
                    val subtitle = args.getString(PlaybackCommands.EXTRA_SUBTITLE).orEmpty()
                    val fullDurationMs = args.getLong(PlaybackCommands.EXTRA_FULL_DURATION_MS, 0L)
                    val clipStartMs = args.getLong(PlaybackCommands.EXTRA_CLIP_START_MS, 0L)
                    val clipEndMs = args.getLong(PlaybackCommands.EXTRA_CLIP_END_MS, 10_000L)
                    val seekPositionMs = args.getLong(PlaybackCommands.EXTRA_SEEK_ABSOLUTE_MS, clipStartMs)
                    val continuousRepeat = args.getBoolean(PlaybackCommands.EXTRA_REPEAT_CONTINUOUSLY, true)
                    val autoPlay = args.getBoolean(PlaybackCommands.EXTRA_AUTO_PLAY, exoPlayer.playWhenReady)
                    val isVideo = args.getBoolean(PlaybackCommands.EXTRA_IS_VIDEO, false)

                    if (mediaUri.isBlank()) {
                        return Futures.immediateFuture(SessionResult(SessionError.ERROR_BAD_VALUE))
                    }

                    // Blank URIs and bounds rejected by LoopValidator both return ERROR_BAD_VALUE
                    // before any player state changes, so a bad request never half-applies.
                    val validationResult = LoopValidator.validate(
                        clipStartMs,
                        clipEndMs,
                        fullDurationMs
                    )
                    if (validationResult is LoopValidator.ValidationResult.Invalid) {
                        return Futures.immediateFuture(SessionResult(SessionError.ERROR_BAD_VALUE))
                    }

                    // Extras store the resolved request in the item's metadata; seek position,
                    // repeat and auto-play are not stored.
                    val extras = Bundle().apply {
                        putString(PlaybackCommands.EXTRA_MEDIA_URI, mediaUri)
                        putString(PlaybackCommands.EXTRA_TITLE, title)
                        putString(PlaybackCommands.EXTRA_SUBTITLE, subtitle)
                        putLong(PlaybackCommands.EXTRA_FULL_DURATION_MS, fullDurationMs)
                        putLong(PlaybackCommands.EXTRA_CLIP_START_MS, clipStartMs)
                        putLong(PlaybackCommands.EXTRA_CLIP_END_MS, clipEndMs)
                        putBoolean(PlaybackCommands.EXTRA_IS_VIDEO, isVideo)
                    }

                    // The label names the clip window; it becomes part of the artist line and
                    // serves as the subtitle when none was sent.
                    val loopLabel = "Loop ${LoopValidator.formatTimestampTenths(clipStartMs)} – ${LoopValidator.formatTimestampTenths(clipEndMs)}"
                    val metadata = MediaMetadata.Builder()
                        .setTitle(title)
                        .setArtist("Ayat Repeat · $loopLabel")
                        .setSubtitle(subtitle.ifBlank { loopLabel })
                        .setExtras(extras)
                        .build()

                    // Clipping makes the player treat clipStartMs..clipEndMs as the whole item, so
                    // the position given to setMediaItem is relative to the clip start.
                    val mediaItem = MediaItem.Builder()
                        .setMediaId(mediaUri)
                        .setUri(Uri.parse(mediaUri))
                        .setClippingConfiguration(
                            MediaItem.ClippingConfiguration.Builder()
                                .setStartPositionMs(clipStartMs)
                                .setEndPositionMs(clipEndMs)
                                .build()
                        )
                        .setMediaMetadata(metadata)
                        .build()

                    exoPlayer.repeatMode = if (continuousRepeat) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
                    // The absolute seek becomes a clip-relative start clamped to [0, clip length].
                    // With start 5 000 and end 12 000, seek 7 500 gives 2 500, seek 3 000 gives 0
                    // and seek 15 000 gives 7 000.
                    exoPlayer.setMediaItem(
                        mediaItem,
                        (seekPositionMs - clipStartMs).coerceIn(0L, (clipEndMs - clipStartMs).coerceAtLeast(1L))
                    )
                    // prepare follows setMediaItem so the new source loads; playWhenReady then
                    // applies the requested auto-play.
                    exoPlayer.prepare()
                    exoPlayer.playWhenReady = autoPlay
                    Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
                }

                // Only changes looping on the current item; it succeeds even when nothing is
                // loaded.
                PlaybackCommands.ACTION_UPDATE_REPEAT -> {
                    val continuousRepeat = args.getBoolean(PlaybackCommands.EXTRA_REPEAT_CONTINUOUSLY, true)
                    exoPlayer.repeatMode = if (continuousRepeat) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
                    Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
                }

                // Pauses, stops and empties the playlist before stopSelf, so no stale item stays
                // in the session.
                PlaybackCommands.ACTION_STOP_AND_CLEAR -> {
                    exoPlayer.playWhenReady = false
                    exoPlayer.stop()
                    exoPlayer.clearMediaItems()
                    stopSelf()
                    Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
                }

                else -> super.onCustomCommand(session, controller, customCommand, args)
            }
        }
    }
}
