/*
 * Per-project token and cost totals, with equality over all three fields.
 */
package dev.belvovik.mobile.ui.usage

data class ProjectUsage(
    val name: String,
    val tokens: Long,
    val cost: Double,
)
