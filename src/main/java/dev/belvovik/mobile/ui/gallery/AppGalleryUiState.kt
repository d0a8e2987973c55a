/*
 * Immutable gallery screen state: it starts loading with no apps or error, sorted by UPDATED in
 * that field's default descending direction.
 */
package dev.belvovik.mobile.ui.gallery

import dev.belvovik.mobile.ui.common.SortDirection

data class AppGalleryUiState(
    val apps: List<MobileAppSummary> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
    val sortField: AppSortField = AppSortField.UPDATED,
    val sortDirection: SortDirection = AppSortField.UPDATED.defaultDirection,
)
