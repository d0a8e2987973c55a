/*
 * Holds the projects list screen's state: it restores the saved sort and query, fetches projects
 * and optional per-project stats concurrently, and exposes a filtered, sorted list as a StateFlow.
 * The fetch result is kept unfiltered in rawProjects, so every sort or query change rebuilds the
 * visible list from it without a refetch. Each change is saved to the preferences store right
 * after the state update.
 */
package dev.belvovik.mobile.ui.projects

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.belvovik.mobile.data.ViewPreferencesStore
import dev.belvovik.mobile.network.ApiClient
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProjectsListViewModel(
    private val apiClient: ApiClient,
    private val preferencesStore: ViewPreferencesStore,
) : ViewModel() {

    val authorizationHeader: String? = apiClient.authorizationHeader

    /**
     * Only a successful refresh replaces this, so a failed refresh leaves the previous projects in
     * place.
     */
    private var rawProjects: List<ProjectSummary> = emptyList()

    private val _state: MutableStateFlow<ProjectsListUiState>
    val state: StateFlow<ProjectsListUiState>

    /**
     * _state must be assigned before refresh runs, because refresh updates it before launching its
     * coroutine.
     */
    init {
        val saved = preferencesStore.loadProjects()
        _state = MutableStateFlow(
            ProjectsListUiState(
                sortField = saved.sortField,
                sortDirection = saved.sortDirection,
                query = saved.query,
            ),
        )
        state = _state
        refresh()
    }

    fun refresh() {
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            try {
                // If listProjects or parsing throws, coroutineScope cancels the stats request and
                // rethrows into the outer catch.
                rawProjects = coroutineScope {
                    // Stats are optional: any failure while loading them yields no stats.
                    val statsDeferred = async {
                        try {
                            val dashboard = apiClient.dashboard()
                            val projectsArr = dashboard.optJSONArray("projects")
                            projectsArr?.toStats()
                        } catch (_: Exception) {
                            null
                        }
                    }
                    val projectsArr = apiClient.listProjects()
                    val summaries = projectsArr.toSummaries(apiClient::absoluteUrl)
                    // Failed or missing stats become an empty map, so every summary gets null
                    // stats instead of the refresh failing.
                    val statsMap = statsDeferred.await().orEmpty()
                    summaries.map { it.copy(stats = statsMap[it.id]) }
                }
                // The query and sort are read when the data arrives, so changes made while loading
                // still apply.
                _state.update { current ->
                    current.copy(
                        projects = rawProjects.filtered(current.query).sorted(
                            current.sortField,
                            current.sortDirection,
                        ),
                        loading = false,
                    )
                }
            } catch (exception: Exception) {
                _state.update { it.copy(loading = false, error = exception.message ?: "something went wrong") }
            }
        }
    }

    // Selecting the current field again flips its direction; a new field
    // starts at its default direction.
    fun setSort(field: ProjectSortField) {
        // The visible list is rebuilt in the same update, so field, direction and projects always
        // change together.
        _state.update { current ->
            val direction = if (current.sortField == field) {
                current.sortDirection.flipped()
            } else {
                field.defaultDirection
            }
            current.copy(
                sortField = field,
                sortDirection = direction,
                projects = rawProjects.filtered(current.query).sorted(field, direction),
            )
        }
        // Runs after the update, so the new sort is saved rather than the previous one.
        savePreferences()
    }

    fun setQuery(query: String) {
        // Filters rawProjects rather than the visible list, so shortening or clearing the query
        // brings back projects that an earlier, longer query hid.
        _state.update { current ->
            current.copy(
                query = query,
                projects = rawProjects.filtered(query).sorted(current.sortField, current.sortDirection),
            )
        }
        savePreferences()
    }

    private fun savePreferences() {
        val current = _state.value
        preferencesStore.saveProjects(
            ViewPreferencesStore.ProjectsPrefs(
                sortField = current.sortField,
                sortDirection = current.sortDirection,
                query = current.query,
            ),
        )
    }
}
