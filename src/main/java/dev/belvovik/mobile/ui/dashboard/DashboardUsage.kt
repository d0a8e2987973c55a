/*
 * Token and cost totals over a day span, plus per-day points.
 */
package dev.belvovik.mobile.ui.dashboard

data class DashboardUsage(
    val tokens: Long = 0,
    val cost: Double = 0.0,
    val days: Int = 30,
    val daily: List<DashboardDailyPoint> = emptyList()
)
