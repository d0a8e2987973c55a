/*
 * Sort keys for the app gallery, each pairing a display label with a default direction: name and
 * project ascending, updated and size descending.
 */
package dev.belvovik.mobile.ui.gallery

import dev.belvovik.mobile.ui.common.SortDirection

enum class AppSortField(val label: String, val defaultDirection: SortDirection) {
    NAME("Name", SortDirection.ASCENDING),
    PROJECT("Project", SortDirection.ASCENDING),
    UPDATED("Updated", SortDirection.DESCENDING),
    SIZE("Size", SortDirection.DESCENDING),
}
