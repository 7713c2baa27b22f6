package `in`.torrelia.ayatrepeat.playback

import android.content.ComponentName
import android.content.Context
import android.os.Bundle

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken

import com.google.common.util.concurrent.ListenableFuture

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.guava.await
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class LoopPlaybackController(
    private val appContext: Context,
    private val scope: CoroutineScope
) {
    private var controller: MediaController? = null
    private var controllerFuture: ListenableFuture<MediaController>? = null
    private var uiTickerJob: Job? = null

    private val _snapshot = MutableStateFlow(ControllerSnapshot())
    val snapshot: StateFlow<ControllerSnapshot> = _snapshot.asStateFlow()

    private val _playerRef = MutableStateFlow<Player?>(null)
    val playerRef: StateFlow<Player?> = _playerRef.asStateFlow()

    private val listener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            syncFromPlayer(player)
        }

        // An error stops the ticker. The message stays in the snapshot until a later sync finds
        // the player playing.
        override fun onPlayerError(error: PlaybackException) {
            _snapshot.update {
                it.copy(
                    isPlaying = false,
                    playerError = "Playback error: ${error.errorCodeName}"
                )
            }
            updateTicker(false)
        }
    }

    fun connect() {
        // A pending or built future means connect already ran, so repeat calls do nothing until
        // release() clears it.
        if (controllerFuture != null) return

        val sessionToken = SessionToken(appContext, ComponentName(appContext, PlaybackService::class.java))
        val future = MediaController.Builder(appContext, sessionToken).buildAsync()
        controllerFuture = future

        scope.launch(Dispatchers.Main) {
            try {
                val built = future.await()
                controller = built
                _playerRef.value = built
                built.addListener(listener)
                // Initial sync so the snapshot reflects the player before its first event arrives.
                syncFromPlayer(built)
            } catch (e: Exception) {
                // The future stays set here, so connect() will not retry until release() runs.
                _snapshot.update {
                    it.copy(
                        isConnected = false,
                        playerError = "Could not connect to background audio service."
                    )
                }
            }
        }
    }

    fun configureAndLoadLoop(
        mediaUri: String,
        title: String,
        subtitle: String,
        fullDurationMs: Long,
        startMs: Long,
        endMs: Long,
        seekAbsoluteMs: Long = startMs,
        repeatContinuously: Boolean = true,
        autoPlay: Boolean = false,
        isVideo: Boolean = false
    ) {
        // Commands sent before the controller finishes connecting are dropped.
        val local = controller ?: return

        val extras = Bundle().apply {
            putString(PlaybackCommands.EXTRA_MEDIA_URI, mediaUri)
            putString(PlaybackCommands.EXTRA_TITLE, title)
            putString(PlaybackCommands.EXTRA_SUBTITLE, subtitle)
            putLong(PlaybackCommands.EXTRA_FULL_DURATION_MS, fullDurationMs)
            putLong(PlaybackCommands.EXTRA_CLIP_START_MS, startMs)
            putLong(PlaybackCommands.EXTRA_CLIP_END_MS, endMs)
            putLong(PlaybackCommands.EXTRA_SEEK_ABSOLUTE_MS, seekAbsoluteMs)
            putBoolean(PlaybackCommands.EXTRA_REPEAT_CONTINUOUSLY, repeatContinuously)
            putBoolean(PlaybackCommands.EXTRA_AUTO_PLAY, autoPlay)
            putBoolean(PlaybackCommands.EXTRA_IS_VIDEO, isVideo)
        }

        local.sendCustomCommand(
            SessionCommand(PlaybackCommands.ACTION_CONFIGURE_LOOP, Bundle.EMPTY),
            extras
        )
    }

    fun setRepeatContinuously(enabled: Boolean) {
        val local = controller ?: return
        val extras = Bundle().apply {
            putBoolean(PlaybackCommands.EXTRA_REPEAT_CONTINUOUSLY, enabled)
        }
        local.sendCustomCommand(
            SessionCommand(PlaybackCommands.ACTION_UPDATE_REPEAT, Bundle.EMPTY),
            extras
        )
    }

    fun play() {
        val local = controller ?: return
        // An ended player would not restart on play(), so it rewinds to the clip start first.
        if (local.playbackState == Player.STATE_ENDED) {
            local.seekTo(0)
        }
        local.play()
    }

    fun pause() {
        controller?.pause()
    }

    fun seekWithinClipOrReconfigure(targetAbsoluteMs: Long, currentStartMs: Long, currentEndMs: Long): Boolean {
        val local = controller ?: return false

        // Player positions are relative to the clipped item. With a clip of 5000..9000, a target
        // of 6500 seeks to 1500.
        val inside = targetAbsoluteMs in currentStartMs..currentEndMs && local.mediaItemCount > 0
        return if (inside) {
            val relative = (targetAbsoluteMs - currentStartMs).coerceAtLeast(0L)
            local.seekTo(relative)
            syncFromPlayer(local)
            true
        } else {
            false
        }
    }

    fun resetToLoopStart() {
        val local = controller ?: return
        local.pause()
        local.seekTo(0L)
        syncFromPlayer(local)
    }

    fun stopAndReleaseService() {
        val local = controller ?: return
        local.sendCustomCommand(
            SessionCommand(PlaybackCommands.ACTION_STOP_AND_CLEAR, Bundle.EMPTY),
            Bundle.EMPTY
        )
    }

    fun release() {
        uiTickerJob?.cancel()
        uiTickerJob = null

        controller?.removeListener(listener)
        controller = null
        _playerRef.value = null

        // releaseFuture also releases a controller already built from this future.
        controllerFuture?.let { MediaController.releaseFuture(it) }
        controllerFuture = null
    }

    private fun syncFromPlayer(player: Player) {
        val extras = player.currentMediaItem?.mediaMetadata?.extras

        val clipStart = extras?.getLong(PlaybackCommands.EXTRA_CLIP_START_MS, 0L) ?: 0L
        val clipEnd = extras?.getLong(PlaybackCommands.EXTRA_CLIP_END_MS, 0L) ?: 0L
        val fullDuration = extras?.getLong(PlaybackCommands.EXTRA_FULL_DURATION_MS, 0L) ?: 0L
        val mediaUri = extras?.getString(PlaybackCommands.EXTRA_MEDIA_URI) ?: ""

        // Convert the relative player position to an absolute one. With a clip of 5000..9000 and a
        // position of 1500, the result is 6500. A position past the span clamps to 9000. With no
        // clip span, the raw position is used.
        val localSpan = (clipEnd - clipStart).coerceAtLeast(0L)
        val relative = player.currentPosition.coerceAtLeast(0L)
        val absolute = if (localSpan > 0L) {
            clipStart + relative.coerceAtMost(localSpan)
        } else {
            relative
        }

        val currentlyPlaying = player.isPlaying
        _snapshot.update {
            it.copy(
                isConnected = true,
                isPlaying = currentlyPlaying,
                playbackState = player.playbackState,
                repeatMode = player.repeatMode,
                activeMediaUri = mediaUri,
                clipStartMs = clipStart,
                clipEndMs = clipEnd,
                fullDurationMs = fullDuration,
                currentAbsolutePositionMs = absolute,
                playerError = if (currentlyPlaying) null else it.playerError
            )
        }
        updateTicker(currentlyPlaying)
    }

    private fun updateTicker(shouldRun: Boolean) {
        if (shouldRun) {
            // Keeps a single ticker running; onEvents calls this repeatedly while playing.
            if (uiTickerJob?.isActive == true) return
            uiTickerJob = scope.launch(Dispatchers.Main) {
                while (isActive) {
                    val local = controller
                    // The loop ends itself once playback stops. The next playing event starts a
                    // new one.
                    if (local == null || !local.isPlaying) break
                    syncFromPlayer(local)
                    delay(100L)
                }
            }
        } else {
            uiTickerJob?.cancel()
            uiTickerJob = null
        }
    }
}
