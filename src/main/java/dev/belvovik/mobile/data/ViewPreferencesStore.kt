/*
 * Keeps each list screen's sort and filter choices across launches, with one load/save pair and
 * one data class per screen. Loading reads raw strings and turns stored enum names back into
 * values through enumOrDefault. The sort direction's fallback comes from whichever sort field was
 * just resolved. Saving writes enum names and commits with apply(), so the disk write happens
 * asynchronously. Calls need no set order, and a load done before any save yields the defaults.
 */
package dev.belvovik.mobile.data

import android.content.Context
import android.content.SharedPreferences

import dev.belvovik.mobile.ui.common.SortDirection
import dev.belvovik.mobile.ui.projects.ProjectSortField
import dev.belvovik.mobile.ui.workitems.WorkItemSortField
import dev.belvovik.mobile.ui.workspaces.WorkspaceSortField

/**
 * Persists per-screen sort and filter preferences in the "view_preferences"
 * SharedPreferences file.
 */
class ViewPreferencesStore(context: Context) {

    /**
     * Only the application context is used to open the file, and the constructor's context is not
     * kept as a field.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences("view_preferences", Context.MODE_PRIVATE)

    data class WorkItemsPrefs(
        val sortField: WorkItemSortField,
        val sortDirection: SortDirection,
        val statusFilter: String?,
        val groupByMilestone: Boolean,
    )

    fun loadWorkItems(): WorkItemsPrefs {
        // The field is resolved first because the direction default depends on it: with nothing
        // stored, this gives CREATED and CREATED.defaultDirection.
        val field = enumOrDefault(prefs.getString(KEY_WI_SORT_FIELD, null), WorkItemSortField.CREATED)
        return WorkItemsPrefs(
            sortField = field,
            sortDirection = enumOrDefault(
                prefs.getString(KEY_WI_SORT_DIRECTION, null),
                field.defaultDirection,
            ),
            statusFilter = prefs.getString(KEY_WI_STATUS_FILTER, null),
            groupByMilestone = prefs.getBoolean(KEY_WI_GROUP_BY_MILESTONE, false),
        )
    }

    fun saveWorkItems(value: WorkItemsPrefs) {
        // A null statusFilter passed to putString removes the key, so the next load returns null
        // instead of a stale filter.
        prefs.edit()
            .putString(KEY_WI_SORT_FIELD, value.sortField.name)
            .putString(KEY_WI_SORT_DIRECTION, value.sortDirection.name)
            .putString(KEY_WI_STATUS_FILTER, value.statusFilter)
            .putBoolean(KEY_WI_GROUP_BY_MILESTONE, value.groupByMilestone)
            .apply()
    }

    data class ProjectsPrefs(
        val sortField: ProjectSortField,
        val sortDirection: SortDirection,
        val query: String,
    )

    fun loadProjects(): ProjectsPrefs {
        /**
         * A missing or unrecognised stored name falls back to RECENT.
         */
        val field = enumOrDefault(prefs.getString(KEY_PROJECTS_SORT_FIELD, null), ProjectSortField.RECENT)
        return ProjectsPrefs(
            sortField = field,
            sortDirection = enumOrDefault(
                prefs.getString(KEY_PROJECTS_SORT_DIRECTION, null),
                field.defaultDirection,
            ),
            query = prefs.getString(KEY_PROJECTS_QUERY, "") ?: "",
        )
    }

    fun saveProjects(value: ProjectsPrefs) {
        prefs.edit()
            .putString(KEY_PROJECTS_SORT_FIELD, value.sortField.name)
            .putString(KEY_PROJECTS_SORT_DIRECTION, value.sortDirection.name)
            .putString(KEY_PROJECTS_QUERY, value.query)
            .apply()
    }

    data class WorkspacesPrefs(
        val sortField: WorkspaceSortField,
        val sortDirection: SortDirection,
        val statusFilter: String?,
    )

    fun loadWorkspaces(): WorkspacesPrefs {
        /**
         * This follows the same order as the work items load, with RECENT as the fallback field.
         */
        val field = enumOrDefault(prefs.getString(KEY_WORKSPACES_SORT_FIELD, null), WorkspaceSortField.RECENT)
        return WorkspacesPrefs(
            sortField = field,
            sortDirection = enumOrDefault(
                prefs.getString(KEY_WORKSPACES_SORT_DIRECTION, null),
                field.defaultDirection,
            ),
            statusFilter = prefs.getString(KEY_WORKSPACES_STATUS_FILTER, null),
        )
    }

    fun saveWorkspaces(value: WorkspacesPrefs) {
        // A null statusFilter erases the stored filter here as well.
        prefs.edit()
            .putString(KEY_WORKSPACES_SORT_FIELD, value.sortField.name)
            .putString(KEY_WORKSPACES_SORT_DIRECTION, value.sortDirection.name)
            .putString(KEY_WORKSPACES_STATUS_FILTER, value.statusFilter)
            .apply()
    }

    // Unknown or missing names fall back to the given default.
    private inline fun <reified T : Enum<T>> enumOrDefault(name: String?, default: T): T =
        name?.let { runCatching { enumValueOf<T>(it) }.getOrNull() } ?: default

    /**
     * Each screen's keys carry their own prefix, so screens never overwrite each other; changing a
     * key string orphans the values already saved under it.
     */
    private companion object {
        const val KEY_WI_SORT_FIELD = "work_items_sort_field"
        const val KEY_WI_SORT_DIRECTION = "work_items_sort_direction"
        const val KEY_WI_STATUS_FILTER = "work_items_status_filter"
        const val KEY_WI_GROUP_BY_MILESTONE = "work_items_group_by_milestone"

        const val KEY_PROJECTS_SORT_FIELD = "projects_sort_field"
        const val KEY_PROJECTS_SORT_DIRECTION = "projects_sort_direction"
        const val KEY_PROJECTS_QUERY = "projects_query"

        const val KEY_WORKSPACES_SORT_FIELD = "workspaces_sort_field"
        const val KEY_WORKSPACES_SORT_DIRECTION = "workspaces_sort_direction"
        const val KEY_WORKSPACES_STATUS_FILTER = "workspaces_status_filter"
    }
}
