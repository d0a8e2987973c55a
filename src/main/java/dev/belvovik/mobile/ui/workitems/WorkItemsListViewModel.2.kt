package dev.belvovik.mobile.ui.workitems

import dev.belvovik.mobile.ui.common.SortDirection
import org.json.JSONArray
import org.json.JSONObject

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
internal fun WorkItemsListUiState.resetCreate(): WorkItemsListUiState = copy(
    createOpen = false,
    createMilestones = null,
    createMilestonesLoading = false,
    createFields = null,
    createFieldsLoading = false,
    createSubmitting = false,
    createError = null,
)


/**
 * The status-filtered, sorted subset of [items] the screen shows.
 */
internal fun visible(
    items: List<WorkItemSummary>,
    statusFilter: String?,
    field: WorkItemSortField,
    direction: SortDirection,
): List<WorkItemSummary> {
    // A null filter keeps every status.
    val filtered = if (statusFilter == null) items else items.filter { it.status == statusFilter }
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
