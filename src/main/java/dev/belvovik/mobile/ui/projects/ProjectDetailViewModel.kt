/*
 * Loads one project's details and publishes them as a StateFlow of ProjectDetailUiState.
 * Construction calls refresh, which marks the state as loading and then fetches the project and
 * the dashboard at the same time. The dashboard entry whose id matches projectId supplies optional
 * stats. Only a failure of the project fetch sets error.
 */
package dev.belvovik.mobile.ui.projects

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

class ProjectDetailViewModel(
    private val apiClient: ApiClient,
    private val projectId: String
) : ViewModel() {

    private val _state = MutableStateFlow(ProjectDetailUiState())
    val state: StateFlow<ProjectDetailUiState> = _state

    val authorizationHeader = apiClient.authorizationHeader

    init {
        refresh()
    }

    fun refresh() {
        // Clears any earlier error but keeps previously loaded fields, so old data stays visible
        // until the new fetch replaces it.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            try {
                // If the project fetch fails, this scope cancels the pending stats request before
                // the outer catch reports the failure.
                coroutineScope {
                    // Fetch dashboard stats concurrently, but don't fail if it errors
                    val statsDeferred = async {
                        // Catching the error here stops a dashboard failure from cancelling the
                        // project fetch; stats just become null.
                        try {
                            val json = apiClient.dashboard()
                            val projects = json.optJSONArray("projects") ?: return@async null
                            projects.findStats(projectId)
                        } catch (e: Exception) {
                            null
                        }
                    }

                    // Runs while the dashboard request is still in flight.
                    val json = apiClient.getProject(projectId)
                    // The await suspends until stats are ready, so project fields and stats appear
                    // in a single state change.
                    _state.update {
                        it.copy(
                            name = json.optString("name", ""),
                            description = json.optString("description", ""),
                            context = json.optString("context", ""),
                            icon = json.optString("icon", ""),
                            iconUrl = if (json.isNull("icon_url")) null else apiClient.absoluteUrl(json.getString("icon_url")),
                            isSystem = json.optBoolean("is_system", false),
                            createdAt = json.optString("created_at", ""),
                            stats = statsDeferred.await(),
                            loading = false,
                        )
                    }
                }
            } catch (e: Exception) {
                // Keeps the fields from the last successful load and falls back to a fixed text
                // when the exception has no message.
                _state.update { it.copy(loading = false, error = e.message ?: "something went wrong") }
            }
        }
    }
}

// ---- JSON parsing helpers ----

private fun JSONArray.findStats(projectId: String): ProjectStats? {
    // The first entry whose id equals projectId wins; counts missing from that entry default to 0.
    for (i in 0 until length()) {
        val obj = getJSONObject(i)
        if (obj.optString("id") == projectId) {
            return ProjectStats(
                workspaceCount = obj.optInt("workspace_count", 0),
                openTaskCount = obj.optInt("open_task_count", 0),
                doneTaskCount = obj.optInt("done_task_count", 0),
                lastActivity = obj.optString("last_activity", ""),
            )
        }
    }
    return null
}
