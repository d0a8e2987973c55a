package dev.belvovik.mobile.ui.workspaces

import dev.belvovik.mobile.ui.common.SortDirection

import org.json.JSONArray
import org.json.JSONObject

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
