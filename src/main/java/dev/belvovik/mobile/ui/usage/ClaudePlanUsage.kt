package dev.belvovik.mobile.ui.usage

/** All of Claude's plan limits in one read. */
data class ClaudePlanUsage(
    val available: Boolean = false,
    val subscriptionType: String? = null,
    val session: UsageWindow = UsageWindow("Session (5h)", null, null),
    val weekly: UsageWindow = UsageWindow("Weekly", null, null),
    // Extra-usage add-on on top of the subscription.
    val extraUsageEnabled: Boolean = false,
    val extraUsedDollars: Double? = null,
    val extraLimitDollars: Double? = null,
    // Error message, if reading the usage failed.
    val error: String? = null,
) {
    /** Highest of the session and weekly percentages; null when not [available]. */
    val meterPercent: Double?
        get() = if (!available) null else listOfNotNull(session.percent, weekly.percent).maxOrNull()
}
