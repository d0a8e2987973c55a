package dev.belvovik.mobile.ui.usage

/**
 * Windowed plan/rate-limit usage. [available] false means there's no meter (never a 0%).
 * [meterPercent] is the binding (highest-percent) window, or null when usage isn't available.
 */
data class WindowedPlanUsage(
    val available: Boolean = false,
    val windows: List<UsageWindow> = emptyList(),
    val reason: String? = null,
    val error: String? = null,
) {
    /**
     * Windows with a null percent are skipped, so this is also null when available but no window
     * reports one. Windows at 40 and 85 give 85.
     */
    val meterPercent: Double?
        get() = if (available) windows.mapNotNull { it.percent }.maxOrNull() else null
}
