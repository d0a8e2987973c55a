/*
 * Per-model totals of tokens, cost and session count, compared by value.
 */
package dev.belvovik.mobile.ui.usage

data class ModelUsage(
    val model: String,
    val tokens: Long,
    val cost: Double,
    val sessionCount: Int,
)
