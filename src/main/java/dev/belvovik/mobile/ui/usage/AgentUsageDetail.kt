/*
 * Bundles totals with per-model and per-project usage lists, which are empty by default.
 */
package dev.belvovik.mobile.ui.usage

data class AgentUsageDetail(
    val totals: AgentTotals = AgentTotals(),
    val models: List<ModelUsage> = emptyList(),
    val projects: List<ProjectUsage> = emptyList(),
)
