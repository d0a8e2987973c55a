package dev.belvovik.mobile.ui.workspaces

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dev.belvovik.mobile.data.ViewPreferencesStore
import dev.belvovik.mobile.network.ApiClient
import dev.belvovik.mobile.ui.common.SortDirection

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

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
                    // A failed dashboard call yields null ids instead of failing the refresh, so
                    // the list still loads; it is caught inside its own async, since a failed
                    // child would cancel the whole scope.
                    val dashboardDeferred = async { runCatching { apiClient.dashboard() }.getOrNull() }
                    // If the workspace list fails, coroutineScope cancels the dashboard call and
                    // the error reaches the catch below.
                    val array = workspacesDeferred.await()
                    val dashboard = dashboardDeferred.await()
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

val WORKSPACE_STATUSES = listOf("open", "pending", "closed")

val WORKSPACE_STATUS_LABELS = mapOf("open" to "Open", "pending" to "Pending", "closed" to "Closed")

internal fun visible(
    workspaces: List<WorkspaceSummary>,
    statusFilter: String?,
    field: WorkspaceSortField,
    direction: SortDirection,
): List<WorkspaceSummary> {
    // A null filter keeps every workspace; otherwise status must match exactly, case included.
    val filtered = if (statusFilter != null) workspaces.filter { it.status == statusFilter } else workspaces
    return sorted(filtered, field, direction)
}

// Sorts ascending by the chosen field, then reverses the whole list for descending order.
private fun sorted(
    workspaces: List<WorkspaceSummary>,
    field: WorkspaceSortField,
    direction: SortDirection,
): List<WorkspaceSummary> {
    val list = when (field) {
        // Timestamps compare as plain strings; an empty value sorts first ascending.
        WorkspaceSortField.RECENT -> workspaces.sortedBy { it.updatedAt }
        WorkspaceSortField.TITLE -> workspaces.sortedBy { it.title.lowercase() }
        WorkspaceSortField.STATUS -> workspaces.sortedBy { it.status.lowercase() }
        WorkspaceSortField.CREATED -> workspaces.sortedBy { it.createdAt }
    }
    // Reversing the stable ascending result also reverses the order of ties.
    return if (direction == SortDirection.DESCENDING) list.reversed() else list
}

internal fun activeAndWaitingIds(dashboard: JSONObject?): ActiveAndWaitingIds {
    // No dashboard means no workspace is marked running or waiting.
    if (dashboard == null) return ActiveAndWaitingIds(emptySet(), emptySet())
    return ActiveAndWaitingIds(
        active = workspaceIds(dashboard.optJSONArray("active_jobs") ?: JSONArray()),
        waiting = workspaceIds(dashboard.optJSONArray("waiting_jobs") ?: JSONArray()),
    )
}

private fun workspaceIds(array: JSONArray): Set<String> {
    val ids = mutableSetOf<String>()
    for (i in 0 until array.length()) {
        // Entries with a missing or empty workspace_id are skipped; the set drops duplicates.
        val id = array.getJSONObject(i).optString("workspace_id", "")
        if (id.isNotEmpty()) ids.add(id)
    }
    return ids
}

internal fun JSONArray.toSummaries(
    ids: ActiveAndWaitingIds = ActiveAndWaitingIds(emptySet(), emptySet()),
): List<WorkspaceSummary> {
    val items = mutableListOf<WorkspaceSummary>()
    for (i in 0 until length()) {
        val obj = getJSONObject(i)
        // Hidden and archived entries are dropped before the id is read, so they need none.
        if (obj.optBoolean("hidden", false)) continue
        if (obj.optBoolean("archived", false)) continue
        // A shown entry without an id throws, failing the whole conversion.
        val id = obj.getString("id")
        items.add(
            WorkspaceSummary(
                id = id,
                title = obj.optString("title", "untitled"),
                ownerName = obj.optString("owner_name", ""),
                status = obj.optString("status", "open"),
                createdAt = obj.optString("created_at", ""),
                updatedAt = obj.optString("updated_at", ""),
                isRunning = id in ids.active,
                isWaiting = id in ids.waiting,
            )
        )
    }
    return items
}
