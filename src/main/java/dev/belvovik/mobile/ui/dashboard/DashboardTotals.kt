/*
 * Dashboard counters; all default to zero, so an empty instance is valid.
 */
package dev.belvovik.mobile.ui.dashboard

data class DashboardTotals(
    val projectCount: Int = 0,
    val activeJobCount: Int = 0,
    val waitingJobCount: Int = 0,
    val openTaskCount: Int = 0,
    val localAppCount: Int = 0
)
