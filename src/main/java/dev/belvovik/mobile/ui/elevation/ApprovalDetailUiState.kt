package dev.belvovik.mobile.ui.elevation

/**
 * Starts in loading state because the view model fetches on creation.
 */
data class ApprovalDetailUiState(
    val request: ElevationRequestUi? = null,
    val loading: Boolean = true,
    val deciding: Boolean = false,
    val error: String? = null,
    /** Set once an approve/deny decision has been sent successfully. */
    val decided: Boolean = false,
)
