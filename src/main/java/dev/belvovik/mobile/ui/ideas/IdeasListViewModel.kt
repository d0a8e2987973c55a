/*
 * Drives the ideas list screen through one state flow, which every action changes by copying the
 * current value. Loading starts at construction. Refresh, create and delete each set a busy field
 * at once, then launch a coroutine on viewModelScope that calls ApiClient and clears that field on
 * both success and failure. After a successful create, openedIdeaId and openedIdeaName are set so
 * the screen can navigate, and clearOpenedIdea resets them. Deletion takes two steps:
 * requestDelete stores the idea, and confirmDelete consumes it.
 */
package dev.belvovik.mobile.ui.ideas

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.belvovik.mobile.network.ApiClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class IdeasListViewModel(
    private val apiClient: ApiClient,
) : ViewModel() {

    /**
     * Only this class writes the flow; the screen reads it through state.
     */
    private val _state = MutableStateFlow(IdeasListUiState())
    val state: StateFlow<IdeasListUiState> = _state

    init {
        refresh()
    }

    fun refresh() {
        // Set before the coroutine starts, so the screen shows loading and drops the old error
        // right away.
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            try {
                val ideas = apiClient.listIdeas().toIdeaSummaries()
                    .sortedByDescending { it.createdAt }
                _state.update { it.copy(isLoading = false, ideas = ideas) }
            } catch (e: Exception) {
                _state.update { it.copy(isLoading = false, error = e.message ?: "something went wrong") }
            }
        }
    }

    // ---- create an idea, then drop into it ----

    fun showCreateDialog() {
        _state.update { it.copy(showCreateDialog = true, createError = null) }
    }

    fun cancelCreate() {
        // The dialog cannot be dismissed while a create request is in flight.
        if (_state.value.creating) return
        _state.update { it.copy(showCreateDialog = false, createError = null) }
    }

    /**
     * Create an idea and (best-effort) open its first `Feedback` workspace, then
     * signal the detail route to open.
     */
    fun createIdea(name: String, notes: String) {
        val trimmedName = name.trim()
        // A whitespace-only name such as "  " trims to empty and is silently ignored.
        if (trimmedName.isEmpty()) return
        if (_state.value.creating) return

        _state.update { it.copy(creating = true, createError = null) }
        viewModelScope.launch {
            try {
                val created = apiClient.createIdea(trimmedName, notes.trim())
                // If the response has no id, getString throws and the outer catch reports it as a
                // create error.
                val ideaId = created.getString("id")

                // Open the first workspace in the idea's default agent (best-effort).
                try {
                    apiClient.createIdeaWorkspace(
                        ideaId = ideaId,
                        title = "Feedback",
                        agent = created.optString("default_agent", "claude"),
                    )
                } catch (_: Throwable) {
                    // Non-fatal: the idea exists; the workspace can be opened later.
                }

                // refresh launches its own coroutine and is not awaited, so the list may still be
                // loading when openedIdeaId is set.
                refresh()
                _state.update {
                    it.copy(
                        showCreateDialog = false,
                        creating = false,
                        openedIdeaId = ideaId,
                        openedIdeaName = trimmedName,
                    )
                }
            } catch (e: Exception) {
                _state.update {
                    it.copy(creating = false, createError = e.message ?: "something went wrong")
                }
            }
        }
    }

    fun clearOpenedIdea() {
        _state.update { it.copy(openedIdeaId = null, openedIdeaName = "") }
    }

    // ---- delete with confirm ----

    fun requestDelete(idea: IdeaSummary) {
        _state.update { it.copy(pendingDeleteIdea = idea) }
    }

    fun cancelDelete() {
        _state.update { it.copy(pendingDeleteIdea = null) }
    }

    fun confirmDelete() {
        val idea = _state.value.pendingDeleteIdea ?: return
        // pendingDeleteIdea is cleared before the call so the confirm prompt closes, and
        // deletingId marks that row as busy.
        _state.update { it.copy(pendingDeleteIdea = null, deletingId = idea.id) }
        viewModelScope.launch {
            try {
                apiClient.deleteIdea(idea.id)
                _state.update {
                    it.copy(
                        deletingId = null,
                        ideas = it.ideas.filterNot { row -> row.id == idea.id },
                    )
                }
            } catch (e: Exception) {
                // A delete failure is shown through the list-level error, not createError.
                _state.update { it.copy(deletingId = null, error = e.message ?: "something went wrong") }
            }
        }
    }
}

private fun JSONArray.toIdeaSummaries(): List<IdeaSummary> = buildList {
    // If any element is not an object, getJSONObject throws and the whole refresh fails.
    for (i in 0 until length()) add(getJSONObject(i).toIdeaSummary())
}

fun JSONObject.toIdeaSummary(): IdeaSummary = IdeaSummary(
    id = getString("id"),
    name = optString("name", ""),
    context = optString("context", ""),
    defaultAgent = optString("default_agent", "claude"),
    diagram = optString("diagram", ""),
    dossier = optString("dossier", ""),
    dossierUpdatedAt = optString("dossier_updated_at", "").takeIf { it.isNotBlank() },
    promotedProjectId = optString("promoted_project_id", ""),
    createdAt = optString("created_at", ""),
)
