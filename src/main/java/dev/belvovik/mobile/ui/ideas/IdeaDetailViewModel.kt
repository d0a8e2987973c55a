/*
 * Drives the idea detail screen. Each public method checks the current IdeaDetailUiState, sets the
 * matching busy field, launches the ApiClient work in viewModelScope and writes the outcome back
 * through _state.update, so the screen observes a single StateFlow. Loading starts as soon as the
 * view model is built and fetches the idea and its workspaces together. Edit, dossier, promote and
 * delete each guard on their own busy flag, so a repeated tap while a call is in flight is
 * ignored. The top-level JSONArray helpers turn server lists into the summaries this state holds.
 */
package dev.belvovik.mobile.ui.ideas

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.belvovik.mobile.network.ApiClient
import dev.belvovik.mobile.ui.workspaces.WorkspaceSummary
import java.util.Locale
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * Bound to a single idea id for its whole life, and every API call here sends that id.
 */
class IdeaDetailViewModel(
    private val apiClient: ApiClient,
    private val ideaId: String,
) : ViewModel() {
    /**
     * The only writable copy of screen state. Every change goes through update, which applies copy
     * to the latest value, so coroutines finishing at the same time don't overwrite each other's
     * fields.
     */
    private val _state = MutableStateFlow(IdeaDetailUiState())
    val state: StateFlow<IdeaDetailUiState> = _state

    init {
        refresh()
    }

    fun refresh() {
        // Clears any earlier error before reloading, so a retry after a failed load or a failed
        // delete hides the old message while the reload runs.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            try {
                // The idea summary and its workspaces are independent calls, so fetch both at the
                // same time and merge in one state update. A failed workspace fetch yields null
                // instead of failing the whole screen.
                val (idea, workspaces) = coroutineScope {
                    // Inside coroutineScope, a failure here cancels the sibling workspace fetch
                    // and rethrows into the catch below, so a failed idea lookup fails the whole
                    // load.
                    val ideaDeferred = async { apiClient.listIdeas().findIdea(ideaId) }
                    val workspacesDeferred = async { runCatching { apiClient.listIdeaWorkspaces(ideaId) }.getOrNull() }
                    // A null workspace result from a failed fetch becomes an empty list at this
                    // point.
                    ideaDeferred.await() to workspacesDeferred.await().toWorkspaceSummaries()
                }
                // An id missing from the list is reported as an error rather than as a blank
                // screen, and any idea already in state is left as it was.
                if (idea == null) {
                    _state.update { it.copy(loading = false, error = "idea not found") }
                } else {
                    _state.update { it.copy(loading = false, idea = idea, workspaces = workspaces) }
                }
            } catch (error: Exception) {
                _state.update { it.copy(loading = false, error = error.message ?: "something went wrong") }
            }
        }
    }

    /** Open the edit dialog. */
    fun openEditDialog() {
        _state.update { it.copy(editing = true, saveError = null) }
    }

    fun dismissEditDialog() {
        // Blocked while a save is in flight, so the save's outcome, either closing the dialog or
        // setting saveError, lands on a dialog that is still open.
        if (_state.value.saving) return
        _state.update { it.copy(editing = false, saveError = null) }
    }

    /**
     * Save the edit: call the update endpoint, then refresh the on-screen idea summary in place.
     */
    fun saveIdea(name: String, notes: String) {
        // Needs the idea to be loaded, because its default agent is sent back unchanged alongside
        // the new name and notes.
        val current = _state.value.idea ?: return
        val trimmedName = name.trim()
        // A name that is blank after trimming, such as "   ", is silently ignored, and so is a
        // second save while one is running.
        if (trimmedName.isEmpty() || _state.value.saving) return
        _state.update { it.copy(saving = true, saveError = null) }
        viewModelScope.launch {
            try {
                val updated = apiClient.updateIdea(ideaId, trimmedName, notes.trim(), current.defaultAgent)
                // The server's returned record replaces the idea directly, with no refresh, so the
                // workspaces are not reloaded.
                _state.update { it.copy(saving = false, editing = false, idea = updated.toIdeaSummary()) }
            } catch (error: Exception) {
                // On failure the dialog stays open with the error, so the user can retry without
                // retyping.
                _state.update { it.copy(saving = false, saveError = error.message ?: "something went wrong") }
            }
        }
    }

    /**
     * Ask the agent to write a dossier for this idea. The call only fires the request and reports
     * back; the dossier lands *in a workspace* (not on the idea record), so the message nudges the
     * user to check the Feedback workspace. The idea summary itself is left unchanged.
     */
    fun generateDossier() {
        if (_state.value.generatingDossier) return
        // Success and failure share dossierMessage, so the screen shows one message either way
        // until dismissDossierMessage clears it.
        _state.update { it.copy(generatingDossier = true, dossierMessage = null) }
        viewModelScope.launch {
            try {
                apiClient.generateIdeaDossier(ideaId)
                _state.update {
                    it.copy(
                        generatingDossier = false,
                        dossierMessage = "Asked the agent to write the dossier — check the " +
                            "Feedback workspace, then refresh this screen.",
                    )
                }
            } catch (error: Exception) {
                _state.update {
                    it.copy(
                        generatingDossier = false,
                        dossierMessage = error.message ?: "something went wrong",
                    )
                }
            }
        }
    }

    fun dismissDossierMessage() {
        _state.update { it.copy(dossierMessage = null) }
    }

    /** Open the promote picker and (lazily) load the list of projects to promote into. */
    fun openPromoteDialog() {
        _state.update { it.copy(promoteDialogOpen = true, promoteError = null) }
        // Projects load only when the list is empty and no load is running, so later opens reuse
        // the list. If the first load failed or returned nothing, the next open tries again.
        if (_state.value.promoteProjects.isEmpty() && !_state.value.loadingProjects) {
            _state.update { it.copy(loadingProjects = true) }
            viewModelScope.launch {
                try {
                    val projects = apiClient.listProjects().toPromoteTargets()
                    _state.update { it.copy(loadingProjects = false, promoteProjects = projects) }
                } catch (error: Exception) {
                    _state.update {
                        it.copy(loadingProjects = false, promoteError = error.message ?: "couldn't load projects")
                    }
                }
            }
        }
    }

    fun dismissPromoteDialog() {
        // Like the edit dialog, the picker can't be closed mid-promote, so the result or error
        // still has a dialog to land on.
        if (_state.value.promoting) return
        _state.update { it.copy(promoteDialogOpen = false, promoteError = null) }
    }

    fun dismissPromoteResult() {
        _state.update { it.copy(promoteResult = null) }
    }

    /** Promote the idea into the chosen destination, then show a confirmation card. */
    fun promote(
        kind: PromoteKind,
        projectId: String,
        title: String,
        body: String,
        workItemKind: String,
        launch: Boolean,
        dueDate: String,
        agentPlan: Boolean = false,
    ) {
        if (_state.value.promoting) return
        val trimmedTitle = title.trim()
        val trimmedBody = body.trim()
        // Resolved before the request for use in the messages below. An id that isn't in the
        // loaded list, including an empty id, reads as "the project".
        val projectName = _state.value.promoteProjects.firstOrNull { it.id == projectId }?.name ?: "the project"
        // A title is required for everything except a note (which can be body-only).
        if (kind == PromoteKind.PROJECT && trimmedTitle.isEmpty()) return
        // Combined rules by kind: PROJECT needs a title and ignores projectId; WORK_ITEM and
        // MILESTONE need a title and a projectId; NOTE needs a projectId and a non-blank body but
        // may have an empty title. Only a missing note body reports an error, and the others
        // return silently; for example, WORK_ITEM with projectId "" does nothing.
        if (kind != PromoteKind.NOTE && trimmedTitle.isEmpty()) return
        if (kind != PromoteKind.PROJECT && projectId.isEmpty()) return
        if (kind == PromoteKind.NOTE && trimmedBody.isEmpty()) {
            _state.update { it.copy(promoteError = "A note needs some text.") }
            return
        }
        _state.update { it.copy(promoting = true, promoteError = null) }
        viewModelScope.launch {
            try {
                // Only the PROJECT branch sets this, from the optional idea object in the
                // response. The final update keeps the current idea when it stays null.
                var adoptedIdea: IdeaSummary? = null
                val result = when (kind) {
                    PromoteKind.PROJECT -> {
                        val json = apiClient.promoteIdeaToProject(ideaId, trimmedTitle, agentPlan)
                        // getJSONObject and getString throw if the response lacks a project or its
                        // id, which lands in the catch with promoting cleared. A missing name
                        // falls back to the typed title.
                        val projectJson = json.getJSONObject("project")
                        adoptedIdea = json.optJSONObject("idea")?.toIdeaSummary()
                        val target = PromoteTarget(
                            projectJson.getString("id"),
                            projectJson.optString("name", trimmedTitle),
                        )
                        // Add the new project to the picker list, keeping it sorted by name.
                        _state.update {
                            // Appending the created project and re-sorting by Locale.ROOT
                            // lowercase name lets a later promote pick it without reloading. For
                            // example, ["alpha", "Zeta"] plus "beta" gives alpha, beta, Zeta.
                            it.copy(
                                promoteProjects = (it.promoteProjects + target)
                                    .sortedBy { project -> project.name.lowercase(Locale.ROOT) },
                            )
                        }
                        PromoteResult(
                            message = "Created project \"${target.name}\" from this idea" +
                                if (agentPlan) {
                                    " and started a workspace where the agent plans its milestones and work items."
                                } else {
                                    "."
                                },
                            projectId = target.id,
                            projectName = target.name,
                        )
                    }
                    PromoteKind.WORK_ITEM -> {
                        val json = apiClient.promoteIdeaToWorkItem(
                            ideaId,
                            projectId,
                            trimmedTitle,
                            trimmedBody,
                            workItemKind,
                            launch,
                        )
                        // The message mentions a launched workspace only when the response carries
                        // a workspace object. A missing or blank id yields a null workspaceId, and
                        // a missing title falls back to the work item's title.
                        val workspaceJson = json.optJSONObject("workspace")
                        PromoteResult(
                            message = "Created work item \"$trimmedTitle\" in $projectName" +
                                if (workspaceJson != null) " and launched a workspace on it." else ".",
                            workspaceId = workspaceJson?.optString("id")?.takeIf { it.isNotBlank() },
                            workspaceTitle = workspaceJson?.optString("title", trimmedTitle) ?: trimmedTitle,
                        )
                    }
                    PromoteKind.MILESTONE -> {
                        // A blank due date is sent as null, so "  " means no due date rather than
                        // an empty string.
                        val due = dueDate.trim().takeIf { it.isNotBlank() }
                        apiClient.createMilestone(
                            projectId,
                            trimmedTitle,
                            trimmedBody,
                            due,
                        )
                        PromoteResult(
                            message = "Created milestone \"$trimmedTitle\" in $projectName.",
                        )
                    }
                    PromoteKind.NOTE -> {
                        apiClient.createProjectNote(projectId, trimmedTitle, trimmedBody)
                        PromoteResult(
                            message = "Saved a note in $projectName's Notes.",
                        )
                    }
                }
                // Adopt the idea returned by a project promote, if any.
                _state.update {
                    // Success closes the picker and shows the result card, while the loaded
                    // project list is kept for the next promote.
                    it.copy(
                        promoting = false,
                        promoteDialogOpen = false,
                        idea = adoptedIdea ?: it.idea,
                        promoteResult = result,
                    )
                }
            } catch (error: Exception) {
                // On failure the dialog stays open with promoteError, so the user can adjust the
                // input and try again.
                _state.update { it.copy(promoting = false, promoteError = error.message ?: "something went wrong") }
            }
        }
    }

    fun deleteIdea() {
        // Repeat taps while deleting are ignored. Success only sets deleted, and reacting to it is
        // left to the screen.
        if (_state.value.deleting) return
        _state.update { it.copy(deleting = true) }
        viewModelScope.launch {
            try {
                apiClient.deleteIdea(ideaId)
                _state.update { it.copy(deleting = false, deleted = true) }
            } catch (error: Exception) {
                // A failed delete reuses the screen-level error field that a failed load also
                // uses.
                _state.update { it.copy(deleting = false, error = error.message ?: "something went wrong") }
            }
        }
    }
}

/** Map a JSONArray of projects into a PromoteTarget list sorted by name, filtering system projects. */
internal fun JSONArray.toPromoteTargets(): List<PromoteTarget> {
    val results = mutableListOf<PromoteTarget>()
    for (i in 0 until this.length()) {
        val obj = this.getJSONObject(i)
        // Entries flagged is_system are left out of the picker, and a missing name shows as
        // "untitled".
        if (obj.optBoolean("is_system", false)) continue
        results.add(PromoteTarget(
            id = obj.getString("id"),
            name = obj.optString("name", "untitled"),
        ))
    }
    // Sorted case-insensitively using the default locale's lowercase, so ["beta", "Alpha"] becomes
    // Alpha, beta.
    return results.sortedBy { it.name.lowercase() }
}

/** Find an idea by id from a JSONArray, or null. */
internal fun JSONArray.findIdea(id: String): IdeaSummary? {
    for (i in 0 until this.length()) {
        val obj = this.getJSONObject(i)
        // Linear scan that returns the first entry whose id matches. getString throws on an entry
        // without an id, which ends the search with an exception.
        if (obj.getString("id") == id) return obj.toIdeaSummary()
    }
    return null
}

/** Map a JSONArray of workspaces, skipping hidden/archived ones. */
internal fun JSONArray?.toWorkspaceSummaries(): List<WorkspaceSummary> {
    // A null array, as produced when the workspace fetch fails in refresh, maps to an empty list.
    if (this == null) return emptyList()
    val results = mutableListOf<WorkspaceSummary>()
    for (i in 0 until this.length()) {
        val obj = this.getJSONObject(i)
        // An entry is dropped if either flag is true, and absent flags count as false. Other
        // missing fields take the defaults below.
        if (obj.optBoolean("hidden", false) || obj.optBoolean("archived", false)) continue
        results.add(WorkspaceSummary(
            id = obj.getString("id"),
            title = obj.optString("title", "untitled"),
            ownerName = obj.optString("owner_name", ""),
            status = obj.optString("status", "open"),
            createdAt = obj.optString("created_at", ""),
            updatedAt = obj.optString("updated_at", ""),
            false,
            false,
        ))
    }
    return results
}
