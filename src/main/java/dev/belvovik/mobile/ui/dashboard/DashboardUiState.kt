package dev.belvovik.mobile.ui.dashboard

// One UI state for the whole dashboard: totals, usage, and the merged
// attention list.
data class DashboardUiState(
    val totals: DashboardTotals = DashboardTotals(),
    val usage: DashboardUsage = DashboardUsage(),
    val attentionItems: List<AttentionItem> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null
)
