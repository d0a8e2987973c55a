/*
 * Immutable tokens and cost for one date, with the date kept as text.
 */
package dev.belvovik.mobile.ui.usage

data class DailyUsage(
    val date: String,
    val tokens: Long,
    val cost: Double,
)
