/*
 * Loads a project's workspaces and exposes them as a state flow for the UI, starting on
 * construction and again on each refresh. Each load fetches the workspace list and two lookups,
 * active jobs and waiting workspaces, in parallel. It then merges them: hidden or archived
 * workspaces are dropped, and each remaining one is marked running or waiting when its id appears
 * in the matching lookup. If the main list fails, an error message is set and the earlier
 * workspaces stay in place.
 */
package dev.belvovik.mobile.ui.workspaces

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.belvovik.mobile.network.ApiClient
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray

class ProjectWorkspacesViewModel(
    private val apiClient: ApiClient,
    private val projectId: String,
) : ViewModel() {

    private val _state = MutableStateFlow(ProjectWorkspacesUiState())
    val state: StateFlow<ProjectWorkspacesUiState> = _state

    init {
        refresh()
    }

    fun refresh() {
        // Clears any earlier error but keeps the previous workspace list visible while loading.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            try {
                // If listWorkspaces fails, coroutineScope cancels the sibling lookups and
                // rethrows, so the failure reaches the catch below.
                val summaries = coroutineScope {
                    val wsDeferred = async { apiClient.listWorkspaces(projectId) }
                    // Job and waiting lookups are optional; a failure just leaves their ids empty.
                    val activeDeferred = async { runCatching { apiClient.projectActiveJobs(projectId) }.getOrNull() }
                    val waitingDeferred = async { runCatching { apiClient.projectWaitingWorkspaces(projectId) }.getOrNull() }
                    val activeIds = workspaceIds(activeDeferred.await())
                    val waitingIds = workspaceIds(waitingDeferred.await())
                    wsDeferred.await().toSummaries(activeIds, waitingIds)
                }
                _state.update { it.copy(loading = false, workspaces = summaries) }
            } catch (e: Exception) {
                _state.update { it.copy(loading = false, error = e.message ?: "something went wrong") }
            }
        }
    }
}

/**
 * A null array, which is what a failed lookup returns, gives an empty set, and entries without a
 * non-empty workspace_id are skipped, so [{"workspace_id":"a"},{}] gives {"a"}.
 */
private fun workspaceIds(json: JSONArray?): Set<String> {
    if (json == null) return emptySet()
    return (0 until json.length()).map { json.getJSONObject(it).optString("workspace_id", "") }
        .filter { it.isNotEmpty() }
        .toSet()
}

/**
 * A missing id makes getString throw, which fails the whole refresh; other missing fields fall
 * back to defaults such as title "untitled" and status "open".
 */
private fun JSONArray.toSummaries(activeIds: Set<String>, waitingIds: Set<String>): List<WorkspaceSummary> =
    (0 until length()).map { getJSONObject(it) }
        .filter { !it.optBoolean("hidden", false) && !it.optBoolean("archived", false) }
        .map { obj ->
            val id = obj.getString("id")
            WorkspaceSummary(
                id = id,
                title = obj.optString("title", "untitled"),
                ownerName = obj.optString("owner_name", ""),
                status = obj.optString("status", "open"),
                createdAt = obj.optString("created_at", ""),
                updatedAt = obj.optString("updated_at", ""),
                isRunning = id in activeIds,
                isWaiting = id in waitingIds,
            )
        }
