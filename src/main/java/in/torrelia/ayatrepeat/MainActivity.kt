/*
 * Hosts the app's single Compose screen: it sets dark edge-to-edge system bars, then renders
 * AyatRepeatScreen inside the app theme. The screen receives the UI state and the player, both
 * collected from the view model, and sends user actions back as view model method calls. Two
 * result launchers are registered during composition. One opens a document picker and hands the
 * chosen Uri to the view model. The other asks for notification permission on Android versions
 * that require it.
 */
package `in`.torrelia.ayatrepeat

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.SystemBarStyle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.ComponentActivity
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import `in`.torrelia.ayatrepeat.data.LocalMediaManager
import `in`.torrelia.ayatrepeat.ui.AyatRepeatScreen
import `in`.torrelia.ayatrepeat.ui.MainViewModel
import `in`.torrelia.ayatrepeat.ui.theme.AyatRepeatTheme
import `in`.torrelia.ayatrepeat.ui.theme.appBackground

class MainActivity : ComponentActivity() {
    /**
     * Obtained through viewModels(), so the same instance and its state survive activity
     * recreation such as rotation.
     */
    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the window is already edge-to-edge when content is set;
        // both bars use the dark style over appBackground, giving light icons.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(appBackground.toArgb()),
            navigationBarStyle = SystemBarStyle.dark(appBackground.toArgb())
        )
        super.onCreate(savedInstanceState)

        setContent {
            AyatRepeatTheme {
                // Collection pauses while the lifecycle is below STARTED, and each new emission
                // triggers recomposition with the latest value.
                val uiState by viewModel.uiState.collectAsStateWithLifecycle()
                val player by viewModel.playerFlow.collectAsStateWithLifecycle()

                // The launcher is remembered across recompositions; a cancelled picker returns a
                // null Uri, which is ignored so the current media stays loaded.
                val openDocumentLauncher =
                    rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
                        if (uri != null) {
                            viewModel.onSafMediaSelected(uri)
                        }
                    }

                // The result callback is empty, so granting or denying changes nothing here;
                // playback code elsewhere has to cope with either outcome.
                val notificationPermissionLauncher = rememberLauncherForActivityResult(
                    contract = ActivityResultContracts.RequestPermission()
                ) { }

                // Keyed on Unit, this runs once each time the content enters composition, not on
                // every recomposition, so the permission check is not repeated while the screen
                // stays shown.
                LaunchedEffect(Unit) {
                    // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); on
                    // older versions the && short-circuits and no request is made.
                    val needsPermission =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                            ContextCompat.checkSelfPermission(
                                this@MainActivity,
                                Manifest.permission.POST_NOTIFICATIONS
                            ) != PackageManager.PERMISSION_GRANTED

                    if (needsPermission) {
                        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                }

                // onOpenAudio restricts the picker to LocalMediaManager's supported MIME types;
                // onSaveLoop saves with a null label, while onSaveNamedLoop passes the label the
                // user typed.
                AyatRepeatScreen(
                    uiState = uiState,
                    player = player,
                    onOpenAudio = {
                        openDocumentLauncher.launch(LocalMediaManager.SUPPORTED_OPEN_MIME_TYPES)
                    },
                    onSourceModeSelected = viewModel::selectSourceMode,
                    onUpdateYoutubeInput = viewModel::updateYoutubeInput,
                    onApplyYoutubeLink = viewModel::applyYoutubeLink,
                    onConfirmCopy = viewModel::confirmCopyCurrentSafToAppStorage,
                    onDismissCopyPrompt = viewModel::dismissCopyPrompt,
                    onSelectPresetDuration = viewModel::selectPresetDuration,
                    onSetStart = viewModel::setStartToCurrentPlayhead,
                    onSetEnd = viewModel::setEndToCurrentPlayhead,
                    onNudgeStart = viewModel::nudgeStart,
                    onNudgeEnd = viewModel::nudgeEnd,
                    onDragStart = viewModel::dragStartFraction,
                    onDragEnd = viewModel::dragEndFraction,
                    onSeek = viewModel::seekToFraction,
                    onToggleStartPause = viewModel::toggleStartPauseLoop,
                    onResetLoop = viewModel::resetLoopPlayback,
                    onToggleRepeat = viewModel::toggleRepeatContinuously,
                    onSaveLoop = { viewModel.saveCurrentLoopAsPreset(null) },
                    onShowSavedLoops = { viewModel.setSavedLoopsSheetVisible(true) },
                    onHideSavedLoops = { viewModel.setSavedLoopsSheetVisible(false) },
                    onSaveNamedLoop = { label -> viewModel.saveCurrentLoopAsPreset(label) },
                    onLoadSavedPreset = viewModel::loadSavedPreset,
                    onDeleteSavedPreset = viewModel::deleteSavedPreset,
                    onLoadAppOwnedCopy = viewModel::loadAppOwnedCopy,
                    onDeleteAppOwnedMediaFile = viewModel::deleteAppOwnedMediaFile,
                    onHideCustomLoop = { viewModel.setCustomLoopSheetVisible(false) },
                    onApplyCustomDuration = viewModel::applyCustomDurationSeconds,
                    onApplyCustomBounds = viewModel::applyCustomBounds,
                    onImportAudioUrl = viewModel::importAuthorizedDirectAudioUrl,
                    onDismissUpdateBanner = viewModel::dismissUpdateBanner
                )
            }
        }
    }
}
