/*
 * Work item sort choices, each pairing a display label with the direction it starts in.
 */
package dev.belvovik.mobile.ui.workitems

import dev.belvovik.mobile.ui.common.SortDirection

enum class WorkItemSortField(val label: String, val defaultDirection: SortDirection) {
    TITLE("Title", SortDirection.ASCENDING),
    /**
     * Only Priority and Recent start descending.
     */
    PRIORITY("Priority", SortDirection.DESCENDING),
    STATUS("Status", SortDirection.ASCENDING),
    RECENT("Recent", SortDirection.DESCENDING),
    CREATED("Created", SortDirection.ASCENDING),
}
