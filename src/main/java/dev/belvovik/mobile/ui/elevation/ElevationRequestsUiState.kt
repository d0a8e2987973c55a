package dev.belvovik.mobile.ui.elevation

/** Screen-level state of elevation requests. */
data class ElevationRequestsUiState(
    val requests: List<ElevationRequestUi> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
    /** Ids currently being approved/denied — guards against double taps. */
    val decidingIds: Set<String> = emptySet(),
)
