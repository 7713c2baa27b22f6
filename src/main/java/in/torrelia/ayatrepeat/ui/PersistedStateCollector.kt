/*
 * Copies only the saved presets from each persisted session state into MainViewModel's UI state
 * and leaves every other field as it is.
 */
package `in`.torrelia.ayatrepeat.ui

import `in`.torrelia.ayatrepeat.data.PersistedSessionState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class PersistedStateCollector(
    private val viewModel: MainViewModel
) : FlowCollector<PersistedSessionState> {
    override suspend fun emit(value: PersistedSessionState) {
        viewModel._uiState.update { state ->
            state.copy(
                savedPresets = value.savedPresets
            )
        }
    }
}
