package dev.belvovik.mobile.ui.workspaces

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

class WorkspaceListViewModel(
    private val apiClient: ApiClient,
    private val preferencesStore: ViewPreferencesStore,
) : ViewModel() {

    private val _state: MutableStateFlow<WorkspaceListUiState>
    val state: StateFlow<WorkspaceListUiState>

    /** Full set from the server. Filter/sort are applied client-side. */
    private var rawWorkspaces: List<WorkspaceSummary> = emptyList()

    init {
        // Restore the saved sort + status filter before the first refresh so the
        // initial list renders already in that order.
        val prefs = preferencesStore.loadWorkspaces()
        _state = MutableStateFlow(
            WorkspaceListUiState(
                statusFilter = prefs.statusFilter,
                sortField = prefs.sortField,
                sortDirection = prefs.sortDirection,
            ),
        )
        state = _state
        refresh()
    }

    fun refresh() {
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            try {
                // Workspaces and the dashboard load in parallel; the dashboard supplies
                // the active + waiting ids.
                val workspaces = coroutineScope {
                    val workspacesDeferred = async { apiClient.listAllWorkspaces() }
                    val dashboardDeferred = async { apiClient.dashboard() }
                    // If the workspace list fails, coroutineScope cancels the dashboard call and
                    // the error reaches the catch below.
                    val array = workspacesDeferred.await()
                    // A failed dashboard call yields null ids instead of failing the refresh, so
                    // the list still loads.
                    val dashboard = runCatching { dashboardDeferred.await() }.getOrNull()
                    array.toSummaries(activeAndWaitingIds(dashboard))
                }
                rawWorkspaces = workspaces
                _state.update {
                    // Filter and sort come from the state at update time, so changes made while
                    // the fetch ran still apply.
                    val applied = visible(rawWorkspaces, it.statusFilter, it.sortField, it.sortDirection)
                    it.copy(workspaces = applied, loading = false, totalCount = rawWorkspaces.size)
                }
            } catch (e: Exception) {
                // Rows and rawWorkspaces keep the last successful load, so an error leaves the
                // previous list on screen.
                _state.update { it.copy(loading = false, error = e.message ?: "something went wrong") }
            }
        }
    }

    /**
     * Change the sort axis. Picking the axis that's already active flips its direction;
     * a new axis starts with its default direction.
     */
    fun setSort(field: WorkspaceSortField) {
        _state.update {
            // Picking RECENT while RECENT is active flips the direction; switching to a different
            // field starts from that field's defaultDirection.
            val direction = if (field == it.sortField) it.sortDirection.flipped() else field.defaultDirection
            it.copy(
                sortField = field,
                sortDirection = direction,
                workspaces = visible(rawWorkspaces, it.statusFilter, field, direction),
            )
        }
        savePreferences()
    }

    /**
     * Filter to one status or clear with null.
     * Client-side over already-loaded rows — no refetch. The raw set is re-filtered from
     * scratch each time, so toggling off the filter brings the rows back.
     */
    fun setStatusFilter(status: String?) {
        _state.update {
            it.copy(
                statusFilter = status,
                workspaces = visible(rawWorkspaces, status, it.sortField, it.sortDirection),
            )
        }
        savePreferences()
    }

    /** Persist the current sort + status filter. */
    private fun savePreferences() {
        // Runs after the update above, so this persists the values just set.
        val s = _state.value
        preferencesStore.saveWorkspaces(
            ViewPreferencesStore.WorkspacesPrefs(s.sortField, s.sortDirection, s.statusFilter),
        )
    }
}
