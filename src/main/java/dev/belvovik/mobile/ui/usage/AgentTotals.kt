/*
 * Holds token, cost and session totals, each defaulting to zero.
 */
package dev.belvovik.mobile.ui.usage

data class AgentTotals(
    val tokens: Long = 0,
    val cost: Double = 0.0,
    val sessionCount: Int = 0,
)
