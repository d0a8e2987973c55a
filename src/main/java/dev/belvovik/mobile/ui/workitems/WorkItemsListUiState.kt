package dev.belvovik.mobile.ui.workitems

import dev.belvovik.mobile.ui.common.SortDirection

/**
 * Immutable state for the work-items list screen, with a default for every field. A fresh instance
 * starts with loading true and no items. Its sort direction comes from CREATED's defaultDirection,
 * so changing the default sortField without also changing sortDirection can pair one field with
 * another field's direction. Nullable ids and items hold null when nothing is selected.
 */
data class WorkItemsListUiState(
    val items: List<WorkItemSummary> = emptyList(),
    val totalCount: Int = 0,
    val statusFilter: String? = null,
    val loading: Boolean = true,
    val error: String? = null,
    val showCreateDialog: Boolean = false,
    val drafting: Boolean = false,
    val draftFields: WorkItemFields? = null,
    val draftedItemId: String? = null,
    val saving: Boolean = false,
    val discarding: Boolean = false,
    val createError: String? = null,
    val sortField: WorkItemSortField = WorkItemSortField.CREATED,
    val sortDirection: SortDirection = WorkItemSortField.CREATED.defaultDirection,
    val milestones: List<MilestoneSummary> = emptyList(),
    val groupByMilestone: Boolean = false,
    val launchingItemId: String? = null,
    val launchError: String? = null,
    val launchedWorkspaceId: String? = null,
    val launchedWorkspaceTitle: String = "",
    val editingItem: WorkItemSummary? = null,
    val editFields: WorkItemFields? = null,
    val editSaving: Boolean = false,
    val editError: String? = null,
    val pendingDeleteItem: WorkItemSummary? = null,
    val deletingItemId: String? = null,
)
