/*
 * Applies each emitted ControllerSnapshot to MainViewModel's UI state in one atomic update.
 * Playing is reported only in LOCAL_AUDIO mode, and the connection and loop-configured flags
 * follow the snapshot.
 */
package `in`.torrelia.ayatrepeat.ui

import `in`.torrelia.ayatrepeat.domain.SourceMode
import `in`.torrelia.ayatrepeat.playback.ControllerSnapshot

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ControllerSnapshotCollector(
    private val viewModel: MainViewModel
) : FlowCollector<ControllerSnapshot> {
    override suspend fun emit(value: ControllerSnapshot) {
        viewModel._uiState.update { state ->
            val sameLoop = value.activeMediaUri.isNotBlank() &&
                (state.mediaUri.isBlank() || value.activeMediaUri == state.mediaUri)
            // The position is copied only when the active URI matches the UI's URI or the UI has
            // none. A player error replaces the status, and statusIsError stays set because this
            // collector never clears it.
            state.copy(
                isServiceConnected = value.isConnected,
                isPlaying = value.isPlaying && state.sourceMode == SourceMode.LOCAL_AUDIO,
                isLoopConfiguredInService = value.activeMediaUri.isNotBlank(),
                currentPositionMs = if (sameLoop) value.currentAbsolutePositionMs else state.currentPositionMs,
                statusMessage = value.playerError ?: state.statusMessage,
                statusIsError = value.playerError != null || state.statusIsError
            )
        }
    }
}
