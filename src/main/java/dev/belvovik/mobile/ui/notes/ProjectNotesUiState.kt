/*
 * Notes screen state, starting in loading with no notes and no error.
 */
package dev.belvovik.mobile.ui.notes

data class ProjectNotesUiState(
	val notes: List<ProjectNoteSummary> = emptyList(),
	val loading: Boolean = true,
	val error: String? = null,
)
