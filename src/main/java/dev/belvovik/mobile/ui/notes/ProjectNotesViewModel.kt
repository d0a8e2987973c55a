/*
 * Loads one project's notes through ApiClient into a StateFlow the screen observes. Construction
 * starts the first load, and refresh can be called again to reload.
 */
package dev.belvovik.mobile.ui.notes

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.belvovik.mobile.network.ApiClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProjectNotesViewModel(
	private val apiClient: ApiClient,
	private val projectId: String,
) : ViewModel() {
	private val _state = MutableStateFlow(ProjectNotesUiState())
	val state: StateFlow<ProjectNotesUiState> = _state

	init { refresh() }

	fun refresh() {
		// Old notes stay visible while loading, and only the previous error is cleared.
		_state.update { it.copy(loading = true, error = null) }
		viewModelScope.launch {
			try {
				val json = apiClient.listProjectNotes(projectId)
				_state.update { it.copy(loading = false, notes = json.toSummaries()) }
			} catch (e: Exception) {
				// A note without an id makes parsing throw, so the failure ends here.
				_state.update { it.copy(loading = false, error = e.message ?: "something went wrong") }
			}
		}
	}

}
