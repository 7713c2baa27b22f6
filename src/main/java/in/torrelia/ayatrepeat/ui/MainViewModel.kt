/*
 * Holds the single screen state as an immutable value in a StateFlow; user actions replace it with
 * copy-and-update. Many actions then persist the change through PreferencesRepository and, when
 * local media is playable, send the loop to LoopPlaybackController. On construction it connects
 * the controller, mirrors controller snapshots, restores the last session, follows preference
 * changes and lists app-owned media copies. Picked documents, downloaded URLs, saved presets and
 * app copies are all validated by LocalMediaManager and then go through applyValidatedMedia. Loop
 * edits go through applyUpdatedBounds, which keeps the playhead inside the new bounds. YouTube
 * links are only parsed and stored; loop playback runs only for local media.
 */
package `in`.torrelia.ayatrepeat.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.Player
import `in`.torrelia.ayatrepeat.BuildConfig
import `in`.torrelia.ayatrepeat.data.AppUpdateChecker
import `in`.torrelia.ayatrepeat.data.LocalMediaManager
import `in`.torrelia.ayatrepeat.data.PreferencesRepository
import `in`.torrelia.ayatrepeat.data.ValidatedLocalMedia
import `in`.torrelia.ayatrepeat.domain.CopiedMediaItem
import `in`.torrelia.ayatrepeat.domain.LoopBounds
import `in`.torrelia.ayatrepeat.domain.LoopPreset
import `in`.torrelia.ayatrepeat.domain.LoopValidator
import `in`.torrelia.ayatrepeat.domain.SavedLoopPreset
import `in`.torrelia.ayatrepeat.domain.SourceMode
import `in`.torrelia.ayatrepeat.domain.YoutubeUrlParser
import `in`.torrelia.ayatrepeat.playback.LoopPlaybackController
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val prefsRepo = PreferencesRepository(application.applicationContext)

    private val mediaManager = LocalMediaManager(application.applicationContext)
    /**
     * The controller runs its work in viewModelScope, so that work ends with this ViewModel, and
     * onCleared releases it.
     */
    private val playbackController = LoopPlaybackController(application.applicationContext, viewModelScope)

    /**
     * Internal rather than private because the state is handed to ControllerSnapshotCollector
     * through this ViewModel; every other write in this class goes through update on a copy.
     */
    internal val _uiState = MutableStateFlow(AyatRepeatUiState())
    val uiState: StateFlow<AyatRepeatUiState> = _uiState.asStateFlow()

    val playerFlow: StateFlow<Player?> = playbackController.playerRef

    /**
     * Set once the first restore finishes. Until then preference emissions may fill in
     * repeatContinuously and sourceMode. Afterwards those two fields follow in-memory changes
     * only, so a late emission cannot undo a user's toggle.
     */
    private var initialRestoreDone = false

    /**
     * Every step launches its own coroutine or only starts a connection, so the init block returns
     * at once and the steps finish in no fixed order relative to each other.
     */
    init {
        playbackController.connect()
        observeController()
        restorePersistedSession()
        observePreferences()
        refreshAppOwnedMedia()
        checkRemoteUpdateSilently()
    }

    private fun observeController() {
        viewModelScope.launch {
            // Each controller snapshot is collected for the lifetime of viewModelScope and handled
            // by ControllerSnapshotCollector, which is given this ViewModel.
            playbackController.snapshot.collect(ControllerSnapshotCollector(this@MainViewModel))
        }
    }

    private fun observePreferences() {
        viewModelScope.launch {
            // savedPresets always follows storage, so adding or deleting a preset shows up here
            // without any other code touching state.
            prefsRepo.stateFlow.collect { prefs ->
                _uiState.update { current ->
                    current.copy(
                        repeatContinuously = if (initialRestoreDone) current.repeatContinuously else prefs.repeatContinuously,
                        sourceMode = if (initialRestoreDone) current.sourceMode else prefs.sourceMode,
                        savedPresets = prefs.savedPresets
                    )
                }
            }
        }
    }

    private fun restorePersistedSession() {
        viewModelScope.launch {
            // Takes only the first stored value, so the restore runs exactly once even though the
            // flow keeps emitting.
            val prefs = prefsRepo.stateFlow.first()

            // The text box gets the stored URL back even when it no longer parses; only a Valid
            // result fills youtubeLink, otherwise it becomes null.
            if (prefs.lastYoutubeUrl.isNotBlank()) {
                val parsed = YoutubeUrlParser.parseYoutubeUrl(prefs.lastYoutubeUrl)
                _uiState.update {
                    it.copy(
                        youtubeInputText = prefs.lastYoutubeUrl,
                        youtubeLink = (parsed as? YoutubeUrlParser.YoutubeParseResult.Valid)?.link
                    )
                }
            }

            val restoredUri = prefs.mediaUri
            // With no stored media there is nothing to validate, so the stored settings are
            // applied, the flag is set and the coroutine ends early.
            if (restoredUri.isBlank()) {
                _uiState.update {
                    it.copy(
                        sourceMode = prefs.sourceMode,
                        selectedPreset = prefs.selectedPreset,
                        repeatContinuously = prefs.repeatContinuously,
                        savedPresets = prefs.savedPresets
                    )
                }
                initialRestoreDone = true
                return@launch
            }

            // The stored URI is inspected again instead of trusted. On Error the reason becomes an
            // error status and the media fields keep their defaults. Neither branch loads the
            // controller; the first play press does that through toggleStartPauseLoop.
            when (val result = mediaManager.inspectAndValidate(restoredUri, prefs.mediaIsAppOwnedCopy)) {
                is LocalMediaManager.MediaLoadResult.Success -> {
                    val media = result.media
                    // Stored bounds are fitted to the duration measured now, then the stored
                    // playhead is clamped into them. With bounds 5000–15000 and lastPositionMs
                    // 20000 the position becomes 15000.
                    val bounds = LoopValidator.sanitizeOrDefault(prefs.loopStartMs, prefs.loopEndMs, media.durationMs)
                    val clampedPosition = prefs.lastPositionMs.coerceIn(bounds.startMs, bounds.endMs)
                    _uiState.update {
                        it.copy(
                            sourceMode = prefs.sourceMode,
                            mediaUri = media.uriString,
                            mediaTitle = media.displayTitle,
                            mediaSubtitle = media.subtitle,
                            mediaDurationMs = media.durationMs,
                            mediaIsVideo = media.isVideo,
                            mediaIsAppOwnedCopy = media.isAppOwnedCopy,
                            waveformBars = media.waveformBars,
                            currentPositionMs = clampedPosition,
                            loopStartMs = bounds.startMs,
                            loopEndMs = bounds.endMs,
                            selectedPreset = prefs.selectedPreset,
                            repeatContinuously = prefs.repeatContinuously,
                            savedPresets = prefs.savedPresets
                        )
                    }
                }

                is LocalMediaManager.MediaLoadResult.Error -> {
                    _uiState.update {
                        it.copy(
                            sourceMode = prefs.sourceMode,
                            repeatContinuously = prefs.repeatContinuously,
                            savedPresets = prefs.savedPresets,
                            statusMessage = result.reason,
                            statusIsError = true
                        )
                    }
                }
            }

            // Set after either branch, so from now on preference emissions no longer override
            // sourceMode or repeatContinuously.
            initialRestoreDone = true
        }
    }

    private fun checkRemoteUpdateSilently() {
        viewModelScope.launch {
            val prefs = prefsRepo.stateFlow.first()
            // A null result from the checker means there is nothing to show, and the coroutine
            // stops.
            val manifest = AppUpdateChecker.checkForNewerRelease(BuildConfig.VERSION_MANIFEST_URL, BuildConfig.VERSION_CODE) ?: return@launch
            // A version the user already dismissed stays hidden. If 12 was dismissed, a manifest
            // with 12 is ignored and one with 13 shows the banner.
            if (manifest.versionCode <= prefs.dismissedUpdateVersionCode) return@launch
            _uiState.update { it.copy(availableUpdate = manifest) }
        }
    }

    fun dismissUpdateBanner() {
        // Does nothing when no banner is shown. The version is read before the banner is cleared,
        // so it can still be persisted.
        val version = _uiState.value.availableUpdate?.versionCode ?: return
        _uiState.update { it.copy(availableUpdate = null) }
        // Storing the version makes checkRemoteUpdateSilently skip this release on later launches.
        viewModelScope.launch { prefsRepo.dismissUpdateVersion(version) }
    }

    fun selectSourceMode(mode: SourceMode) {
        val current = _uiState.value
        // Choosing the current mode again returns before anything is persisted or the status is
        // cleared.
        if (current.sourceMode == mode) return

        // Local playback is paused when switching to YouTube; switching back to local does not
        // resume it.
        if (mode == SourceMode.YOUTUBE && current.isPlaying) {
            playbackController.pause()
        }

        _uiState.update {
            it.copy(
                sourceMode = mode,
                statusMessage = null,
                statusIsError = false
            )
        }

        viewModelScope.launch { prefsRepo.saveSourceMode(mode) }
    }

    fun onSafMediaSelected(uri: Uri) {
        viewModelScope.launch {
            // The buffering flag raised here is cleared either by applyValidatedMedia or by the
            // Error branch below.
            _uiState.update { it.copy(playerIsBuffering = true, statusMessage = null, statusIsError = false) }

            // Read access is persisted before validation because this same URI string is saved as
            // the active media and inspected again on the next restore.
            mediaManager.persistSafReadPermission(uri)

            when (val result = mediaManager.inspectAndValidate(uri.toString(), isAppOwnedCopy = false)) {
                is LocalMediaManager.MediaLoadResult.Success -> {
                    val media = result.media
                    val preset = _uiState.value.selectedPreset
                    // A preset without seconds falls back to 10. A 30-second preset gives 30000
                    // ms, applied from position 0 of the new file.
                    val durationMs = (preset.seconds ?: 10) * 1000L
                    val bounds = LoopValidator.applyDurationFromStart(0L, durationMs, media.durationMs)
                    // Passing the URI raises the offline-copy prompt; applyValidatedMedia drops it
                    // again if the media is already app-owned.
                    applyValidatedMedia(media, bounds, preset, pendingCopyUri = uri)
                }

                is LocalMediaManager.MediaLoadResult.Error -> {
                    _uiState.update {
                        it.copy(
                            playerIsBuffering = false,
                            statusMessage = result.reason,
                            statusIsError = true
                        )
                    }
                }
            }
        }
    }

    fun confirmCopyCurrentSafToAppStorage() {
        // Without a pending prompt the currently loaded media is copied. When neither is set, the
        // blank check below stops here.
        val uri = _uiState.value.pendingSafCopyUri ?: Uri.parse(_uiState.value.mediaUri)
        if (uri.toString().isBlank()) return
        viewModelScope.launch {
            // The prompt is cleared before the copy starts, so it cannot be confirmed twice while
            // the copy runs.
            _uiState.update { it.copy(playerIsBuffering = true, pendingSafCopyUri = null) }
            when (val result = mediaManager.copySafUriToAppStorage(uri)) {
                is LocalMediaManager.MediaLoadResult.Success -> {
                    val media = result.media
                    val current = _uiState.value
                    // The current loop is kept and only fitted to the duration of the copied file.
                    val bounds = LoopValidator.sanitizeOrDefault(current.loopStartMs, current.loopEndMs, media.durationMs)
                    applyValidatedMedia(
                        media = media,
                        bounds = bounds,
                        preset = current.selectedPreset,
                        pendingCopyUri = null,
                        bannerMsg = "Saved offline copy to app storage."
                    )
                    // Refreshes the list of app-owned files so the new copy appears in it.
                    refreshAppOwnedMedia()
                }

                is LocalMediaManager.MediaLoadResult.Error -> {
                    _uiState.update { it.copy(playerIsBuffering = false, statusMessage = result.reason, statusIsError = true) }
                }
            }
        }
    }

    fun dismissCopyPrompt() {
        _uiState.update { it.copy(pendingSafCopyUri = null) }
    }

    fun importAuthorizedDirectAudioUrl(rawUrl: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(playerIsBuffering = true, statusMessage = null, statusIsError = false) }
            when (val result = mediaManager.downloadAuthorizedDirectAudio(rawUrl)) {
                is LocalMediaManager.MediaLoadResult.Success -> {
                    val media = result.media
                    // A downloaded file always starts with the default loop from position 0 and
                    // the SEC_10 preset, whatever preset was selected before.
                    val bounds = LoopValidator.applyDurationFromStart(0L, LoopValidator.DEFAULT_LOOP_DURATION_MS, media.durationMs)
                    applyValidatedMedia(
                        media = media,
                        bounds = bounds,
                        preset = LoopPreset.SEC_10,
                        pendingCopyUri = null,
                        bannerMsg = "Authorized audio saved for offline loop playback.",
                        closeCustomSheet = true
                    )
                    refreshAppOwnedMedia()
                }

                is LocalMediaManager.MediaLoadResult.Error -> {
                    _uiState.update { it.copy(playerIsBuffering = false, statusMessage = result.reason, statusIsError = true) }
                }
            }
        }
    }

    /**
     * Switches the screen to already validated local media. wasPlaying is read before the state
     * changes, so new media keeps playing if the old media was playing. State is updated before
     * the config push because pushLoopConfigToService reads _uiState, not these arguments. The
     * call suspends while the active media is saved, so the controller is loaded only after that
     * save completes.
     */
    private suspend fun applyValidatedMedia(
        media: ValidatedLocalMedia,
        bounds: LoopBounds,
        preset: LoopPreset,
        pendingCopyUri: Uri?,
        bannerMsg: String? = null,
        closeCustomSheet: Boolean = false
    ) {
        val wasPlaying = _uiState.value.isPlaying
        _uiState.update {
            it.copy(
                sourceMode = SourceMode.LOCAL_AUDIO,
                mediaUri = media.uriString,
                mediaTitle = media.displayTitle,
                mediaSubtitle = media.subtitle,
                mediaDurationMs = media.durationMs,
                mediaIsVideo = media.isVideo,
                mediaIsAppOwnedCopy = media.isAppOwnedCopy,
                waveformBars = media.waveformBars,
                currentPositionMs = bounds.startMs,
                loopStartMs = bounds.startMs,
                loopEndMs = bounds.endMs,
                selectedPreset = preset,
                playerIsBuffering = false,
                statusMessage = bannerMsg,
                statusIsError = false,
                pendingSafCopyUri = if (media.isAppOwnedCopy) null else pendingCopyUri,
                showCustomLoopSheet = if (closeCustomSheet) false else it.showCustomLoopSheet
            )
        }

        prefsRepo.saveActiveMedia(
            uri = media.uriString,
            title = media.displayTitle,
            subtitle = media.subtitle,
            durationMs = media.durationMs,
            isVideo = media.isVideo,
            isAppOwnedCopy = media.isAppOwnedCopy,
            loopStartMs = bounds.startMs,
            loopEndMs = bounds.endMs,
            preset = preset
        )

        pushLoopConfigToService(autoPlay = wasPlaying, seekAbsoluteMs = bounds.startMs)
    }

    /**
     * Each edit clears the previous validation error so the message does not outlive the text it
     * was about.
     */
    fun updateYoutubeInput(text: String) {
        _uiState.update { it.copy(youtubeInputText = text, youtubeValidationError = null) }
    }

    /**
     * The default argument is read at call time, so calling with no argument applies whatever is
     * in the text box.
     */
    fun applyYoutubeLink(rawInput: String = _uiState.value.youtubeInputText) {
        when (val parsed = YoutubeUrlParser.parseYoutubeUrl(rawInput)) {
            is YoutubeUrlParser.YoutubeParseResult.Valid -> {
                if (_uiState.value.isPlaying) {
                    playbackController.pause()
                }
                _uiState.update {
                    it.copy(
                        sourceMode = SourceMode.YOUTUBE,
                        youtubeLink = parsed.link,
                        youtubeInputText = rawInput.trim(),
                        youtubeValidationError = null,
                        statusMessage = null,
                        statusIsError = false
                    )
                }
                viewModelScope.launch {
                    prefsRepo.saveSourceMode(SourceMode.YOUTUBE)
                    prefsRepo.saveYoutubeUrl(rawInput.trim())
                }
            }

            is YoutubeUrlParser.YoutubeParseResult.Invalid -> {
                _uiState.update {
                    it.copy(
                        sourceMode = SourceMode.YOUTUBE,
                        youtubeValidationError = parsed.reason,
                        youtubeLink = null
                    )
                }
            }
        }
    }

    fun selectPresetDuration(preset: LoopPreset) {
        // CUSTOM only opens the sheet; the bounds stay unchanged until the sheet calls
        // applyCustomBounds or applyCustomDurationSeconds.
        if (preset == LoopPreset.CUSTOM) {
            _uiState.update {
                it.copy(
                    selectedPreset = LoopPreset.CUSTOM,
                    showCustomLoopSheet = true
                )
            }
            return
        }

        val current = _uiState.value
        // The preset length is applied from the current start. A 5-second preset with start 12000
        // asks for 12000–17000 before LoopValidator fits it to the media.
        val duration = (preset.seconds ?: 10) * 1000L
        val bounds = LoopValidator.applyDurationFromStart(current.loopStartMs, duration, current.mediaDurationMs)
        applyUpdatedBounds(bounds, preset)
    }

    /**
     * Returns true only when the bounds were applied; on false the sheet stays open and the reason
     * is shown as the status.
     */
    fun applyCustomBounds(startMs: Long, endMs: Long): Boolean {
        val current = _uiState.value
        // With no media loaded the duration is 0, so the end value, at least 1000, stands in as
        // the duration. An end of 3000 validates against 3000; an end of 400 validates against
        // 1000.
        val effectiveDuration = if (current.mediaDurationMs > 0L) current.mediaDurationMs else endMs.coerceAtLeast(1_000L)
        return when (val result = LoopValidator.validate(startMs, endMs, effectiveDuration)) {
            is LoopValidator.ValidationResult.Valid -> {
                applyUpdatedBounds(result.bounds, LoopPreset.CUSTOM)
                _uiState.update { it.copy(statusMessage = null, statusIsError = false, showCustomLoopSheet = false) }
                true
            }

            is LoopValidator.ValidationResult.Invalid -> {
                _uiState.update { it.copy(statusMessage = result.message, statusIsError = true) }
                false
            }
        }
    }

    fun applyCustomDurationSeconds(seconds: Double): Boolean {
        // NaN, infinite and sub-half-second values are rejected before any conversion to
        // milliseconds.
        if (seconds.isNaN() || seconds.isInfinite() || seconds < 0.5) {
            _uiState.update { it.copy(statusMessage = "Custom duration must be at least 0.5 seconds.", statusIsError = true) }
            return false
        }
        val current = _uiState.value
        // The conversion truncates: 1.2345 seconds becomes 1234 ms.
        val durationMs = (seconds * 1000.0).toLong()
        val bounds = LoopValidator.applyDurationFromStart(current.loopStartMs, durationMs, current.mediaDurationMs)
        applyUpdatedBounds(bounds, LoopPreset.CUSTOM)
        _uiState.update { it.copy(statusMessage = null, statusIsError = false, showCustomLoopSheet = false) }
        return true
    }

    /**
     * Marking start or end at the playhead, like nudging, always switches the preset to CUSTOM
     * because the length no longer matches a fixed preset.
     */
    fun setStartToCurrentPlayhead() {
        val current = _uiState.value
        val bounds = LoopValidator.setStartAt(current.currentPositionMs, current.loopEndMs, current.mediaDurationMs)
        applyUpdatedBounds(bounds, LoopPreset.CUSTOM)
    }

    fun setEndToCurrentPlayhead() {
        val current = _uiState.value
        val bounds = LoopValidator.setEndAt(current.currentPositionMs, current.loopStartMs, current.mediaDurationMs)
        applyUpdatedBounds(bounds, LoopPreset.CUSTOM)
    }

    fun nudgeStart(deltaMs: Long) {
        val current = _uiState.value
        val bounds = LoopValidator.nudgeStart(LoopBounds(current.loopStartMs, current.loopEndMs), deltaMs, current.mediaDurationMs)
        applyUpdatedBounds(bounds, LoopPreset.CUSTOM)
    }

    fun nudgeEnd(deltaMs: Long) {
        val current = _uiState.value
        val bounds = LoopValidator.nudgeEnd(LoopBounds(current.loopStartMs, current.loopEndMs), deltaMs, current.mediaDurationMs)
        applyUpdatedBounds(bounds, LoopPreset.CUSTOM)
    }

    fun dragStartFraction(fraction: Float) {
        val current = _uiState.value
        // Dragging does nothing until a duration is known, because the fraction could not be
        // turned into milliseconds.
        if (current.mediaDurationMs <= 0L) return
        // The drag fraction maps onto the whole media, and the start is capped at end minus the
        // minimum loop length. In 60000 ms media a fraction of 0.5 gives 30000, but with the end
        // at 20000 the start is capped at 20000 − MIN_LOOP_DURATION_MS. coerceAtLeast keeps the
        // range valid when the end is shorter than the minimum.
        val positionMs = (fraction.coerceIn(0f, 1f) * current.mediaDurationMs).toLong()
            .coerceIn(0L, (current.loopEndMs - LoopValidator.MIN_LOOP_DURATION_MS).coerceAtLeast(0L))
        applyUpdatedBounds(LoopBounds(positionMs, current.loopEndMs), LoopPreset.CUSTOM)
    }

    fun dragEndFraction(fraction: Float) {
        val current = _uiState.value
        if (current.mediaDurationMs <= 0L) return
        // The end's lower limit is start plus the minimum length, capped at the media duration, so
        // the range is never empty even when the start sits near the end of the media.
        val positionMs = (fraction.coerceIn(0f, 1f) * current.mediaDurationMs).toLong()
            .coerceIn((current.loopStartMs + LoopValidator.MIN_LOOP_DURATION_MS).coerceAtMost(current.mediaDurationMs), current.mediaDurationMs)
        applyUpdatedBounds(LoopBounds(current.loopStartMs, positionMs), LoopPreset.CUSTOM)
    }

    fun seekToFraction(fraction: Float) {
        val current = _uiState.value
        if (current.mediaDurationMs <= 0L) return
        val targetMs = (fraction.coerceIn(0f, 1f) * current.mediaDurationMs).toLong()

        // Both loop edges count as inside; only a target strictly before the start or after the
        // end moves the loop.
        val outsideLoop = targetMs < current.loopStartMs || targetMs > current.loopEndMs
        // Seeking outside the loop moves the loop so it starts at the target and keeps its current
        // length. With a 10000 ms segment, seeking to 30000 asks for 30000–40000, fitted to the
        // media.
        if (outsideLoop) {
            val durationFromCurrentStart = current.selectedSegmentDurationMs.coerceAtLeast(LoopValidator.MIN_LOOP_DURATION_MS)
            val bounds = LoopValidator.applyDurationFromStart(
                startMs = targetMs,
                desiredDurationMs = durationFromCurrentStart,
                mediaDurationMs = current.mediaDurationMs
            )
            applyUpdatedBounds(bounds, current.selectedPreset, seekOverrideMs = bounds.startMs)
            return
        }

        // Inside the loop the controller first tries a plain seek. Only when it reports false is
        // the whole loop pushed again with the target as the seek point.
        val seekedWithinClip = playbackController.seekWithinClipOrReconfigure(targetMs, current.loopStartMs, current.loopEndMs)

        _uiState.update { it.copy(currentPositionMs = targetMs) }

        if (!seekedWithinClip && current.hasPlayableLocalMedia) {
            pushLoopConfigToService(autoPlay = current.isPlaying, seekAbsoluteMs = targetMs)
        }
    }

    /**
     * Every loop edit goes through here. Without an override the playhead is clamped into the new
     * bounds: position 2000 with bounds 5000–15000 becomes 5000. The playing state is read from
     * the state before this update, so a playing loop keeps playing after the edit.
     */
    private fun applyUpdatedBounds(bounds: LoopBounds, preset: LoopPreset, seekOverrideMs: Long? = null) {
        val current = _uiState.value
        val seekTarget = seekOverrideMs
            ?: current.currentPositionMs.coerceIn(bounds.startMs, bounds.endMs)
        _uiState.update {
            it.copy(
                loopStartMs = bounds.startMs,
                loopEndMs = bounds.endMs,
                selectedPreset = preset,
                currentPositionMs = seekTarget,
                statusMessage = null,
                statusIsError = false
            )
        }
        viewModelScope.launch {
            // Persisted with the repeat flag as it was when the edit was made.
            prefsRepo.saveLoopSettings(bounds.startMs, bounds.endMs, preset, current.repeatContinuously)
        }
        if (current.hasPlayableLocalMedia) {
            pushLoopConfigToService(autoPlay = current.isPlaying, seekAbsoluteMs = seekTarget)
        }
    }

    /**
     * The checks run in order: YouTube mode, no local media, invalid bounds. Only then does the
     * button pause or start playback.
     */
    fun toggleStartPauseLoop() {
        val current = _uiState.value
        if (current.sourceMode == SourceMode.YOUTUBE) {
            _uiState.update {
                it.copy(
                    statusMessage = "Background loop playback works with My Audio files. Select a local recording to loop.",
                    statusIsError = false
                )
            }
            return
        }

        if (!current.hasPlayableLocalMedia) {
            _uiState.update {
                it.copy(
                    statusMessage = "Select a local MP3, M4A, AAC, WAV, or MP4 recording first.",
                    statusIsError = true
                )
            }
            return
        }

        val validation = LoopValidator.validate(current.loopStartMs, current.loopEndMs, current.mediaDurationMs)
        if (validation is LoopValidator.ValidationResult.Invalid) {
            _uiState.update { it.copy(statusMessage = validation.message, statusIsError = true) }
            return
        }

        if (current.isPlaying) {
            playbackController.pause()
            // The position is read inside the coroutine, so the latest snapshot value seen by then
            // is saved.
            viewModelScope.launch { prefsRepo.saveLastPosition(_uiState.value.currentPositionMs) }
            return
        }

        val snap = playbackController.snapshot.value
        // The loaded clip is reused only if the controller holds the same URI and the same start
        // and end; any bounds edit or media change forces a full reload.
        val serviceLoadedSameClip = snap.activeMediaUri == current.mediaUri &&
            snap.clipStartMs == current.loopStartMs &&
            snap.clipEndMs == current.loopEndMs

        // An idle player has nothing prepared, so even a matching clip is reloaded instead of
        // resumed.
        if (serviceLoadedSameClip && snap.playbackState != Player.STATE_IDLE) {
            playbackController.play()
        } else {
            // Playback resumes from the playhead, clamped into the loop so it never starts outside
            // the bounds.
            val startSeek = current.currentPositionMs.coerceIn(current.loopStartMs, current.loopEndMs)
            pushLoopConfigToService(autoPlay = true, seekAbsoluteMs = startSeek)
        }
    }

    fun resetLoopPlayback() {
        val current = _uiState.value
        // Without playable media only the shown values are reset to a 0–10000 ms SEC_10 loop;
        // nothing is persisted and the controller is not called.
        if (!current.hasPlayableLocalMedia) {
            _uiState.update {
                it.copy(
                    currentPositionMs = 0L,
                    loopStartMs = 0L,
                    loopEndMs = 10_000L,
                    selectedPreset = LoopPreset.SEC_10
                )
            }
            return
        }

        // Reset works in two steps: first it returns to the loop start if playing or away from it;
        // a second press while paused at the start resets the loop itself.
        if (current.isPlaying || current.currentPositionMs != current.loopStartMs) {
            playbackController.resetToLoopStart()
            _uiState.update { it.copy(currentPositionMs = current.loopStartMs) }
            viewModelScope.launch { prefsRepo.saveLastPosition(current.loopStartMs) }
            return
        }

        // The loop is rebuilt from 0 with the default length, fitted to the media, and the
        // playhead is forced to 0.
        val bounds = LoopValidator.applyDurationFromStart(0L, LoopValidator.DEFAULT_LOOP_DURATION_MS, current.mediaDurationMs)
        applyUpdatedBounds(bounds, LoopPreset.SEC_10, seekOverrideMs = 0L)
        _uiState.update {
            it.copy(
                statusMessage = "Loop reset to 00:00.0 – ${LoopValidator.formatTimestampTenths(bounds.endMs)}.",
                statusIsError = false
            )
        }
    }

    fun toggleRepeatContinuously() {
        val next = !_uiState.value.repeatContinuously
        _uiState.update { it.copy(repeatContinuously = next) }
        // The controller is told directly, so a running loop changes behaviour without being
        // reloaded.
        playbackController.setRepeatContinuously(next)
        viewModelScope.launch {
            // The current bounds and preset are read inside the coroutine, so the latest values
            // are stored with the new flag.
            val current = _uiState.value
            prefsRepo.saveLoopSettings(
                startMs = current.loopStartMs,
                endMs = current.loopEndMs,
                preset = current.selectedPreset,
                repeatContinuously = next
            )
        }
    }

    fun saveCurrentLoopAsPreset(customLabel: String? = null) {
        val current = _uiState.value
        if (!current.hasPlayableLocalMedia) {
            _uiState.update { it.copy(statusMessage = "Load a local audio recording before saving a loop preset.", statusIsError = true) }
            return
        }
        // A blank or missing label is replaced by the media title without its last extension,
        // followed by the formatted start and end; "lesson.mp3" becomes "lesson (start–end)".
        val label = customLabel?.trim()?.ifEmpty { null }
            ?: "${current.mediaTitle.substringBeforeLast('.')} (${LoopValidator.formatTimestampTenths(current.loopStartMs)}–${LoopValidator.formatTimestampTenths(current.loopEndMs)})"

        // A new random id is made on every call, and the enum's name is stored as the preset key
        // so LoopPreset.fromKey can read it back.
        val preset = SavedLoopPreset(
            id = UUID.randomUUID().toString(),
            name = label,
            mediaUri = current.mediaUri,
            mediaTitle = current.mediaTitle,
            isAppOwnedCopy = current.mediaIsAppOwnedCopy,
            startMs = current.loopStartMs,
            endMs = current.loopEndMs,
            presetKey = current.selectedPreset.name,
            repeatContinuously = current.repeatContinuously,
            createdAtEpochMs = System.currentTimeMillis()
        )
        viewModelScope.launch {
            prefsRepo.addOrUpdateSavedPreset(preset)
            _uiState.update { it.copy(statusMessage = "Saved loop preset: $label", statusIsError = false) }
        }
    }

    fun loadSavedPreset(preset: SavedLoopPreset) {
        viewModelScope.launch {
            when (val result = mediaManager.inspectAndValidate(preset.mediaUri, preset.isAppOwnedCopy)) {
                is LocalMediaManager.MediaLoadResult.Success -> {
                    val media = result.media
                    // The saved bounds are fitted to the file's current duration, since the file
                    // is inspected again here.
                    val bounds = LoopValidator.sanitizeOrDefault(preset.startMs, preset.endMs, media.durationMs)
                    val presetEnum = LoopPreset.fromKey(preset.presetKey)
                    // The preset's repeat flag is set before applyValidatedMedia because
                    // pushLoopConfigToService reads repeatContinuously from state when it loads
                    // the controller.
                    _uiState.update { it.copy(repeatContinuously = preset.repeatContinuously, showSavedLoopsSheet = false) }
                    applyValidatedMedia(
                        media = media,
                        bounds = bounds,
                        preset = presetEnum,
                        pendingCopyUri = null,
                        bannerMsg = "Loaded preset: ${preset.name}"
                    )
                }

                is LocalMediaManager.MediaLoadResult.Error -> {
                    _uiState.update {
                        it.copy(
                            statusMessage = "Could not load preset file: ${result.reason}",
                            statusIsError = true,
                            showSavedLoopsSheet = false
                        )
                    }
                }
            }
        }
    }

    fun loadAppOwnedCopy(item: CopiedMediaItem) {
        viewModelScope.launch {
            when (val result = mediaManager.inspectAndValidate(item.filePath, isAppOwnedCopy = true)) {
                is LocalMediaManager.MediaLoadResult.Success -> {
                    val media = result.media
                    // An app copy always opens with the default loop from position 0, not with any
                    // loop it had before.
                    val bounds = LoopValidator.applyDurationFromStart(0L, LoopValidator.DEFAULT_LOOP_DURATION_MS, media.durationMs)
                    _uiState.update { it.copy(showSavedLoopsSheet = false) }
                    applyValidatedMedia(media, bounds, LoopPreset.SEC_10, pendingCopyUri = null)
                }

                is LocalMediaManager.MediaLoadResult.Error -> {
                    _uiState.update { it.copy(statusMessage = result.reason, statusIsError = true) }
                }
            }
        }
    }

    fun deleteSavedPreset(presetId: String) {
        // Only storage is changed; the list in state updates through the savedPresets collection
        // in observePreferences.
        viewModelScope.launch { prefsRepo.deleteSavedPreset(presetId) }
    }

    /** Deletes an app-storage media copy from disk. */
    fun deleteAppOwnedMediaFile(item: CopiedMediaItem) {
        viewModelScope.launch {
            val wasActive = _uiState.value.mediaUri == item.filePath
            // When the file being deleted is the one loaded, the playback service is stopped
            // before the file is removed.
            if (wasActive) {
                playbackController.stopAndReleaseService()
            }
            val deleted = mediaManager.deleteAppOwnedMedia(item.filePath)
            // If the delete fails, the coroutine stops here: stored active media, state and the
            // file list are left as they were.
            if (!deleted) return@launch

            // The stored active media is cleared only when it points at this file, so the next
            // restore does not try to open a deleted path.
            prefsRepo.clearActiveMediaIfMatches(item.filePath)
            if (wasActive) {
                _uiState.update {
                    it.copy(
                        mediaUri = "",
                        mediaTitle = "",
                        mediaSubtitle = "",
                        mediaDurationMs = 0L,
                        mediaIsVideo = false,
                        mediaIsAppOwnedCopy = false,
                        isPlaying = false,
                        statusMessage = "Removed app-copied file: ${item.displayTitle}",
                        statusIsError = false
                    )
                }
            }
            refreshAppOwnedMedia()
        }
    }

    fun setSavedLoopsSheetVisible(visible: Boolean) {
        if (visible) {
            // The list is refreshed whenever the sheet opens, so files changed since the last
            // refresh are shown.
            refreshAppOwnedMedia()
        }
        _uiState.update { it.copy(showSavedLoopsSheet = visible) }
    }

    fun setCustomLoopSheetVisible(visible: Boolean) {
        _uiState.update { it.copy(showCustomLoopSheet = visible) }
    }

    /**
     * The listing finishes asynchronously; the sheet first shows the old list and then the new
     * one.
     */
    private fun refreshAppOwnedMedia() {
        viewModelScope.launch {
            val items = mediaManager.listAppOwnedMedia()
            _uiState.update { it.copy(appOwnedMediaItems = items) }
        }
    }

    /**
     * Reads everything from _uiState at call time, so callers must update state before calling. It
     * does nothing unless local media is playable.
     */
    private fun pushLoopConfigToService(autoPlay: Boolean, seekAbsoluteMs: Long) {
        val current = _uiState.value
        if (!current.hasPlayableLocalMedia) return
        playbackController.configureAndLoadLoop(
            mediaUri = current.mediaUri,
            title = current.mediaTitle,
            subtitle = current.mediaSubtitle,
            fullDurationMs = current.mediaDurationMs,
            startMs = current.loopStartMs,
            endMs = current.loopEndMs,
            seekAbsoluteMs = seekAbsoluteMs,
            repeatContinuously = current.repeatContinuously,
            autoPlay = autoPlay,
            isVideo = current.mediaIsVideo
        )
    }

    /**
     * The controller is released before the base class clears, while this ViewModel's fields are
     * still in use.
     */
    override fun onCleared() {
        playbackController.release()
        super.onCleared()
    }

    private fun Long.ifZeroUse(current: Long): Long = if (this > 0L) this else current
}
