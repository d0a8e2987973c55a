/*
 * Sort options for workspace lists, each pairing a display label with the direction a sort on that
 * field starts in.
 */
package dev.belvovik.mobile.ui.workspaces

import dev.belvovik.mobile.ui.common.SortDirection

enum class WorkspaceSortField(val label: String, val defaultDirection: SortDirection) {
    RECENT("Recent", SortDirection.DESCENDING),
    TITLE("Title", SortDirection.ASCENDING),
    STATUS("Status", SortDirection.ASCENDING),
    CREATED("Created", SortDirection.DESCENDING),
}
