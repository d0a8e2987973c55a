package dev.belvovik.mobile.ui.elevation

/**
 * Defaults describe the screen before the first fetch: loading starts true, so empty lists mean
 * not yet loaded.
 */
data class ServiceApprovalsUiState(
    val pending: List<ServiceApprovalUi> = emptyList(),
    val history: List<ServiceApprovalUi> = emptyList(),
    /** null = All. */
    val historyFilter: String? = null,
    /** First load in flight. */
    val loading: Boolean = true,
    val error: String? = null,
    /** One-shot banner text. */
    val message: String? = null,
    /** True when [message] is a conflict. */
    val messageIsConflict: Boolean = false,
    /** Ids with an approve/deny call in flight. */
    val decidingIds: Set<String> = emptySet(),
    /** Per-id first-seen clock in epoch millis. */
    val firstSeenAt: Map<String, Long> = emptyMap(),
)
