/*
 * Turns backend JSON arrays into project summaries and a stats map keyed by project id, and
 * supplies the query filter and sort that ProjectsListViewModel applies to build the visible list.
 */
@file:JvmName("ProjectsListViewModelKt")

package dev.belvovik.mobile.ui.projects

import dev.belvovik.mobile.ui.common.SortDirection
import dev.belvovik.mobile.ui.common.parseBackendTimestamp
import org.json.JSONArray

internal fun JSONArray.toSummaries(resolveUrl: (String) -> String): List<ProjectSummary> = buildList {
    for (i in 0 until length()) {
        val obj = getJSONObject(i)
        // getString throws when id is missing, which fails the whole parse and so the refresh.
        val id = obj.getString("id")
        add(
            ProjectSummary(
                id = id,
                name = obj.optString("name", "untitled"),
                subtitle = obj.optString("description", "").ifBlank {
                    obj.optString("context", "")
                },
                icon = obj.optString("icon", ""),
                iconUrl = if (obj.isNull("icon_url")) null else resolveUrl(obj.getString("icon_url")),
                isSystem = obj.optBoolean("is_system", false), createdAt = obj.optString("created_at", ""),
            ),
        )
    }
}

internal fun JSONArray.toStats(): Map<String, ProjectStats> = buildMap {
    for (i in 0 until length()) {
        val obj = getJSONObject(i)
        // An entry without id is stored under the empty key, and a repeated id keeps the last
        // entry's stats.
        put(
            obj.optString("id", ""),
            ProjectStats(
                workspaceCount = obj.optInt("workspace_count", 0),
                openTaskCount = obj.optInt("open_task_count", 0),
                doneTaskCount = obj.optInt("done_task_count", 0),
                lastActivity = obj.optString("last_activity", ""),
            ),
        )
    }
}

internal fun List<ProjectSummary>.filtered(query: String): List<ProjectSummary> {
    // The trimmed query is matched against name and subtitle, ignoring case; a blank query returns
    // the list itself, unfiltered.
    val trimmed = query.trim()
    if (trimmed.isEmpty()) {
        return this
    }
    return filter {
        it.name.contains(trimmed, ignoreCase = true) || it.subtitle.contains(trimmed, ignoreCase = true)
    }
}

internal fun List<ProjectSummary>.sorted(
    field: ProjectSortField,
    direction: SortDirection,
): List<ProjectSummary> {
    val comparator: Comparator<ProjectSummary> = when (field) {
        ProjectSortField.RECENT -> compareBy { parseBackendTimestamp(it.lastActivity) }
        ProjectSortField.NAME -> compareBy(String.CASE_INSENSITIVE_ORDER) { it.name }
        ProjectSortField.CREATED -> compareBy { parseBackendTimestamp(it.createdAt) }
        // Projects without stats sort as if their count were 0.
        ProjectSortField.WORKSPACES -> compareBy { it.stats?.workspaceCount ?: 0 }
        ProjectSortField.OPEN_TASKS -> compareBy { it.stats?.openTaskCount ?: 0 }
    }
    // Only the primary key is reversed; the name tiebreak below stays ascending, so two projects
    // tied at 3 workspaces show as Alpha then beta in both directions.
    val ordered = if (direction == SortDirection.DESCENDING) comparator.reversed() else comparator
    // case-insensitive name tiebreak
    return sortedWith(
        Comparator { a, b ->
            ordered.compare(a, b).takeIf { it != 0 }
                ?: String.CASE_INSENSITIVE_ORDER.compare(a.name, b.name)
        },
    )
}
