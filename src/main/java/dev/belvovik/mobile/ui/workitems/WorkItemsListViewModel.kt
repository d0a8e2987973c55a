package dev.belvovik.mobile.ui.workitems

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.belvovik.mobile.data.ViewPreferencesStore
import dev.belvovik.mobile.network.ApiClient
import dev.belvovik.mobile.network.ApiError
import dev.belvovik.mobile.ui.common.SortDirection
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Loads a project's work items and milestones. */
class WorkItemsListViewModel(
    private val apiClient: ApiClient,
    private val projectId: String,
    /** Persists the sort, filter and grouping view preferences. */
    private val preferencesStore: ViewPreferencesStore,
) : ViewModel() {

    /** Invalidates pending type-first create work after any terminal transition. */
    private var createSession = 0

    /** The unfiltered list; filtering is derived from it, not refetched. */
    private var rawItems: List<WorkItemSummary> = emptyList()

    /**
     * View preferences are read once here, before the first load, so the initial refresh already
     * filters and sorts with the saved settings.
     */
    private val _state = preferencesStore.loadWorkItems().let { prefs ->
        MutableStateFlow(
            WorkItemsListUiState(
                sortField = prefs.sortField,
                sortDirection = prefs.sortDirection,
                statusFilter = prefs.statusFilter,
                groupByMilestone = prefs.groupByMilestone,
            ),
        )
    }
    val state: StateFlow<WorkItemsListUiState> = _state

    /**
     * This block must stay below the _state declaration: property initialisers and init blocks run
     * in source order, and refresh() reads _state.
     */
    init {
        refresh()
    }

    fun refresh() {
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            try {
                // rawItems is replaced only after a successful fetch. On failure the previous list
                // and items stay.
                rawItems = apiClient.listWorkItems(projectId).toSummaries()
                // A milestone load failure must not fail the whole list, so it
                // degrades to no headings rather than erroring.
                val milestones = runCatching {
                    apiClient.listMilestones(projectId).toMilestoneSummaries()
                }.getOrDefault(emptyList())
                _state.update {
                    it.copy(
                        loading = false,
                        items = rawItems.visible(it.statusFilter, it.sortField, it.sortDirection),
                        totalCount = rawItems.size,
                        milestones = milestones,
                    )
                }
            } catch (e: Exception) {
                _state.update { it.copy(loading = false, error = e.message ?: "something went wrong") }
            }
        }
    }

    /** Toggles grouping by milestone and persists the choice. */
    fun toggleGroupByMilestone() {
        _state.update { it.copy(groupByMilestone = !it.groupByMilestone) }
        savePreferences()
    }

    /** Sorts by [field], flipping the direction when it is already the active field. */
    fun setSort(field: WorkItemSortField) =
        _state.update {
            // Picking the active field again flips its direction, for example ascending to
            // descending. Switching to a new field starts at that field's default direction.
            val direction = if (it.sortField == field) it.sortDirection.flipped() else field.defaultDirection
            it.copy(
                sortField = field,
                sortDirection = direction,
                items = rawItems.visible(it.statusFilter, field, direction),
            )
        }.also { savePreferences() }

    /**
     * Filters the visible items by [status]. Changes only visibility: the raw
     * list is kept, so the total count is unaffected.
     */
    fun setStatusFilter(status: String?) =
        _state.update {
            it.copy(statusFilter = status, items = rawItems.visible(status, it.sortField, it.sortDirection))
        }.also { savePreferences() }

    /** Persists the current sort, filter and grouping settings. Called after every change. */
    private fun savePreferences() {
        // This reads the value after the caller's update, so the saved preferences match the new
        // state.
        val state = _state.value
        preferencesStore.saveWorkItems(
            ViewPreferencesStore.WorkItemsPrefs(
                sortField = state.sortField,
                sortDirection = state.sortDirection,
                statusFilter = state.statusFilter,
                groupByMilestone = state.groupByMilestone,
            ),
        )
    }

    /** Opens the add-work-item sheet at the type-chooser step. */
    fun showCreateDialog() {
        createSession++
        _state.update { resetCreate(it).copy(showCreateDialog = true) }
    }

    /** Skips the draft and opens the blank fill-in form (manual path). */
    fun enterManually() = _state.update {
        it.copy(draftFields = WorkItemFields(), createError = null)
    }

    /** Submits a free-text briefing; a drafted item opens the sheet on it. */
    fun draftItem(brief: String) {
        val cleanBrief = brief.trim()
        // A blank or whitespace-only brief is rejected without contacting the server.
        if (cleanBrief.isEmpty()) {
            _state.update { it.copy(createError = "Describe the item first.") }
            return
        }

        // The session is captured before the request. Opening the sheet again, cancelling or
        // saving bumps createSession, and that marks this draft as stale when the request returns.
        val session = createSession
        _state.update {
            it.copy(
                drafting = true,
                createError = null,
            )
        }

        viewModelScope.launch {
            try {
                val drafted = apiClient.draftWorkItem(projectId, cleanBrief)
                val draftedId = drafted.getString("id")
                // A stale draft already exists on the server, so it is deleted rather than left
                // behind. A failed delete is ignored because no sheet is waiting for it.
                if (session != createSession) {
                    // The sheet moved on while drafting; drop the orphaned draft.
                    runCatching { apiClient.deleteWorkItem(draftedId) }
                    return@launch
                }
                _state.update {
                    it.copy(
                        drafting = false,
                        draftedItemId = draftedId,
                        draftFields = drafted.toFields(),
                    )
                }
            } catch (e: Exception) {
                // Errors from a stale session are dropped so they cannot show up on a sheet that
                // has since been reset or reopened.
                if (session == createSession) {
                    _state.update {
                        it.copy(
                            drafting = false,
                            createError = e.message ?: "something went wrong",
                        )
                    }
                }
            }
        }
    }

    /** Commits a trimmed, non-empty title; commits a drafted item when present. */
    fun saveItem(fields: WorkItemFields) {
        val title = fields.title.trim()
        if (title.isEmpty()) {
            _state.update { it.copy(createError = "Enter a title.") }
            return
        }

        // The drafted id is read before launching. When it is set, the save updates that draft
        // instead of creating a second item.
        val draftedId = _state.value.draftedItemId
        _state.update { it.copy(saving = true, createError = null) }
        viewModelScope.launch {
            try {
                val item = if (draftedId != null) {
                    apiClient.updateWorkItem(
                        draftedId,
                        title,
                        fields.kind,
                        fields.description.trim(),
                        fields.priority,
                        fields.impact,
                    )
                } else {
                    apiClient.createWorkItem(
                        projectId,
                        title,
                        fields.kind,
                        fields.description.trim(),
                        fields.priority,
                        fields.impact,
                    )
                }.toSummary()
                // The saved item goes to the front, and any existing copy with the same id is
                // removed first. For example, with [A, D] and draft D updated to D', the list
                // becomes [D', A], so a drafted item never appears twice.
                rawItems = listOf(item) + rawItems.filterNot { it.id == item.id }
                // Bumping the session here makes any draft request still in flight delete its
                // result instead of replacing the form.
                createSession++
                _state.update {
                    resetCreate(it).copy(
                        // The new item may fall outside the active filter; count
                        // stays the unfiltered total either way.
                        items = rawItems.visible(it.statusFilter, it.sortField, it.sortDirection),
                        totalCount = rawItems.size,
                    )
                }
            } catch (e: Exception) {
                _state.update {
                    it.copy(saving = false, createError = e.message ?: "something went wrong")
                }
            }
        }
    }

    /** Closes the add sheet, discarding any in-progress create work item. */
    fun cancelCreate() {
        // Without a draft there is nothing to delete on the server, so the sheet resets at once.
        val draftedId = _state.value.draftedItemId
        if (draftedId == null) {
            createSession++
            _state.update { resetCreate(it) }
            return
        }

        _state.update { it.copy(discarding = true, createError = null) }
        viewModelScope.launch {
            try {
                apiClient.deleteWorkItem(draftedId)
            } catch (e: ApiError) {
                // A draft that is already gone counts as discarded.
                if (e.statusCode != 404) {
                    _state.update {
                        it.copy(discarding = false, createError = "Couldn't discard the draft: ${e.message}")
                    }
                    return@launch
                }
            } catch (e: Exception) {
                _state.update {
                    it.copy(discarding = false, createError = "Couldn't discard the draft: ${e.message ?: "something went wrong"}")
                }
                return@launch
            }
            // The reset happens only after the delete succeeds or returns 404, so a failed discard
            // leaves draftedItemId in place for another attempt.
            createSession++
            _state.update { resetCreate(it) }
        }
    }

    /**
     * Creates a workspace for [item] and sends it a fixed first job. On success
     * the new workspace id and title are delivered to the state so the caller
     * can navigate. Only one launch runs at a time; a second tap is ignored so
     * one item cannot launch twice and leak a workspace.
     */
    fun launchItem(item: WorkItemSummary) {
        // launchingItemId doubles as a single-flight lock, and it is cleared on both success and
        // failure.
        if (_state.value.launchingItemId != null) return
        _state.update {
            it.copy(
                launchingItemId = item.id,
                launchError = null,
            )
        }
        viewModelScope.launch {
            try {
                val workspace = apiClient.createWorkspace(projectId, item.title, item.id)
                val workspaceId = workspace.getString("id")
                // If sending the job fails, the workspace is already created. The error is still
                // reported and no workspace id is handed off.
                apiClient.sendJob(workspaceId, "Get started.")
                _state.update {
                    it.copy(
                        launchingItemId = null,
                        launchedWorkspaceId = workspaceId,
                        launchedWorkspaceTitle = workspace.optString("title", item.title),
                    )
                }
            } catch (e: Exception) {
                _state.update {
                    it.copy(launchingItemId = null, launchError = e.message ?: "something went wrong")
                }
            }
        }
    }

    /** Clears the launched-workspace handoff marker once the caller has navigated. */
    fun clearLaunchedWorkspace() =
        _state.update { it.copy(launchedWorkspaceId = null, launchedWorkspaceTitle = "") }

    fun requestEdit(item: WorkItemSummary) =
        _state.update {
            it.copy(
                editingItem = item,
                editFields = WorkItemFields(item.title, item.description, item.kind, item.priority, item.impact),
                editError = null,
            )
        }

    /** Closes the edit dialog, but not while a save is in flight. */
    fun cancelEdit() {
        // Closing during a save would let the pending result update the list after the dialog is
        // gone.
        if (_state.value.editSaving) return
        _state.update { it.copy(editingItem = null, editFields = null, editError = null) }
    }

    /** Saves edits to the item being edited and replaces it in the list. */
    fun saveEdit(fields: WorkItemFields) {
        val item = _state.value.editingItem ?: return
        val title = fields.title.trim()
        if (title.isEmpty()) {
            _state.update { it.copy(editError = "Enter a title.") }
            return
        }
        _state.update { it.copy(editSaving = true, editError = null) }
        viewModelScope.launch {
            try {
                val updated = apiClient
                    .updateWorkItem(
                        item.id,
                        title,
                        fields.kind,
                        fields.description.trim(),
                        fields.priority,
                        fields.impact,
                    )
                    .toSummary()
                // Replacing by id keeps the list size, so totalCount stays the same. If the item
                // is no longer in rawItems, nothing is replaced.
                rawItems = rawItems.map { if (it.id == updated.id) updated else it }
                _state.update {
                    it.copy(
                        editingItem = null,
                        editFields = null,
                        editSaving = false,
                        items = rawItems.visible(it.statusFilter, it.sortField, it.sortDirection),
                    )
                }
            } catch (e: Exception) {
                _state.update { it.copy(editSaving = false, editError = e.message ?: "something went wrong") }
            }
        }
    }

    fun requestDelete(item: WorkItemSummary) =
        _state.update { it.copy(pendingDeleteItem = item) }

    fun cancelDelete() =
        _state.update { it.copy(pendingDeleteItem = null) }

    fun confirmDelete() {
        val item = _state.value.pendingDeleteItem ?: return
        // The confirmation is cleared before the request, so a second confirm finds no pending
        // item and returns early.
        _state.update { it.copy(pendingDeleteItem = null, deletingItemId = item.id) }
        viewModelScope.launch {
            try {
                apiClient.deleteWorkItem(item.id)
                rawItems = rawItems.filterNot { it.id == item.id }
                _state.update {
                    it.copy(
                        deletingItemId = null,
                        items = rawItems.visible(it.statusFilter, it.sortField, it.sortDirection),
                        totalCount = rawItems.size,
                    )
                }
            } catch (e: Exception) {
                // On failure the item stays in rawItems and the error is shown through error,
                // not a delete-specific field.
                _state.update { it.copy(deletingItemId = null, error = e.message ?: "something went wrong") }
            }
        }
    }
}

val WORK_ITEM_KINDS: List<String> = listOf("feature", "bug", "fix")

// Ordered low to high, so an entry's index is its rank.
val WORK_ITEM_PRIORITIES: List<String> = listOf("low", "medium", "high")

val WORK_ITEM_IMPACTS: List<String> = listOf("low", "medium", "high")

val WORK_ITEM_STATUSES: List<String> = listOf("open", "in-progress", "in-review", "pending", "done")

val WORK_ITEM_STATUS_LABELS: Map<String, String> = mapOf(
    "open" to "Open",
    "in-progress" to "In progress",
    "in-review" to "In review",
    "pending" to "Pending",
    "done" to "Done",
)

/**
 * Closes the create dialog and drops everything it loaded or reported, leaving the rest of the
 * state as is.
 */
internal fun resetCreate(state: WorkItemsListUiState): WorkItemsListUiState = state.copy(
    showCreateDialog = false,
    draftedItemId = null,
    discarding = false,
    draftFields = null,
    drafting = false,
    saving = false,
    createError = null,
)

/**
 * The status-filtered, sorted subset of the items the screen shows.
 */
internal fun List<WorkItemSummary>.visible(
    statusFilter: String?,
    field: WorkItemSortField,
    direction: SortDirection,
): List<WorkItemSummary> {
    // A null filter keeps every status.
    val filtered = if (statusFilter == null) this else filter { it.status == statusFilter }
    return filtered.sorted(field, direction)
}

private fun List<WorkItemSummary>.sorted(field: WorkItemSortField, direction: SortDirection): List<WorkItemSummary> {
    val ascending = when (field) {
        WorkItemSortField.TITLE -> sortedBy { it.title.lowercase() }
        // WORK_ITEM_PRIORITIES is low→high, so index == rank; an unknown
        // priority (index -1) sorts first on ascending.
        WorkItemSortField.PRIORITY -> sortedBy { WORK_ITEM_PRIORITIES.indexOf(it.priority) }
        WorkItemSortField.STATUS -> sortedBy { it.status.lowercase() }
        // ISO-8601 timestamps sort chronologically as plain text.
        WorkItemSortField.RECENT -> sortedBy { it.updatedAt }
        // Items with no created_at read as "" and sort first on ascending.
        WorkItemSortField.CREATED -> sortedBy { it.createdAt }
    }
    // Reversing keeps equal keys in reverse input order, since sortedBy is stable; unknown
    // priorities end up last when descending.
    return if (direction == SortDirection.DESCENDING) ascending.reversed() else ascending
}

// JSONObject.optString coerces an explicit JSON null to the literal "null"
// (its fallback only covers a *missing* key), so check isNull first to read
// a missing/null milestone_id as null.
private fun JSONObject.stringOrNull(key: String): String? =
    if (isNull(key)) null else optString(key).ifEmpty { null }

/**
 * Only "id" is required: getString throws JSONException when it is absent, and every other missing
 * field gets a default.
 */
internal fun JSONObject.toSummary(): WorkItemSummary = WorkItemSummary(
    id = getString("id"),
    title = optString("title", "untitled"),
    kind = optString("kind", "feature"),
    description = optString("description", ""),
    status = optString("status", "open"),
    priority = optString("priority", "medium"),
    impact = optString("impact", "medium"),
    createdAt = optString("created_at", ""),
    updatedAt = optString("updated_at", ""),
    milestoneId = stringOrNull("milestone_id"),
)

/**
 * One element that is not an object throws, failing the whole list.
 */
internal fun JSONArray.toSummaries(): List<WorkItemSummary> =
    (0 until length()).map { getJSONObject(it).toSummary() }

private fun JSONObject.toMilestoneSummary(): MilestoneSummary = MilestoneSummary(
    id = getString("id"),
    name = optString("name", "untitled"),
)

internal fun JSONArray.toMilestoneSummaries(): List<MilestoneSummary> =
    (0 until length()).map { getJSONObject(it).toMilestoneSummary() }

/**
 * A value outside the allowed lists falls back to the default, so the form only ever holds a
 * listed kind, priority and impact.
 */
internal fun JSONObject.toFields(): WorkItemFields = WorkItemFields(
    title = optString("title", ""),
    description = optString("description", ""),
    kind = optString("kind", "feature").takeIf { it in WORK_ITEM_KINDS } ?: "feature",
    priority = optString("priority", "medium").takeIf { it in WORK_ITEM_PRIORITIES } ?: "medium",
    impact = optString("impact", "medium").takeIf { it in WORK_ITEM_IMPACTS } ?: "medium",
)
