/*
 * One day's usage sample: the token count and its cost.
 */
package dev.belvovik.mobile.ui.dashboard

data class DashboardDailyPoint(
    val tokens: Long,
    val cost: Double
)
