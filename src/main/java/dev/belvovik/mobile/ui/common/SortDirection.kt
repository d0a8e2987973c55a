/*
 * Two-way sort order where flipped() switches between ascending and descending.
 */
package dev.belvovik.mobile.ui.common

enum class SortDirection {
    ASCENDING,
    DESCENDING,
;

    fun flipped(): SortDirection = when (this) {
        ASCENDING -> DESCENDING
        DESCENDING -> ASCENDING
    }
}
