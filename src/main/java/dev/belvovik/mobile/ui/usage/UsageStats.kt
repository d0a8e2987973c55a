/*
 * Groups usage totals, daily rows and per-agent data; the defaults give empty collections, zero
 * models and days of 30.
 */
package dev.belvovik.mobile.ui.usage

data class UsageStats(
    val days: Int = 30,
    val totals: AgentTotals = AgentTotals(),
    val modelCount: Int = 0,
    val daily: List<DailyUsage> = emptyList(),
    val agentTotals: List<Pair<String, AgentTotals>> = emptyList(),
    val perAgent: Map<String, AgentUsageDetail> = emptyMap(),
)
