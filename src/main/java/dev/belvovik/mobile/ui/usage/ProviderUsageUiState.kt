package dev.belvovik.mobile.ui.usage

/**
 * UI state for the provider usage screen.
 *
 * - [claude] / [codex] / [gemini]: the per-provider plan usage meters.
 * - [creditBalances]: API credit balances per provider.
 * - [usage]: the token and cost aggregate, windowed to [UsageStats.days].
 * - [detailLoading] / [detailLoaded] / [detailError]: status of the
 *   credit-balance and usage fetch.
 */
data class ProviderUsageUiState(
    val claude: ClaudePlanUsage = ClaudePlanUsage(),
    val codex: WindowedPlanUsage = WindowedPlanUsage(),
    val gemini: WindowedPlanUsage = WindowedPlanUsage(),
    val creditBalances: List<CreditBalanceProvider> = emptyList(),
    val usage: UsageStats = UsageStats(),
    val detailLoading: Boolean = false,
    val detailLoaded: Boolean = false,
    val detailError: String? = null,
)
