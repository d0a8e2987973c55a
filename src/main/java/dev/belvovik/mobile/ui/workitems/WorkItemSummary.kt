/*
 * One work item as listed; groupByMilestone files a null or unknown milestoneId under No
 * milestone.
 */
package dev.belvovik.mobile.ui.workitems

data class WorkItemSummary(
    val id: String,
    val title: String,
    val kind: String,
    val description: String = "",
    val status: String,
    val priority: String,
    val impact: String = "medium",
    val createdAt: String,
    val updatedAt: String,
    val milestoneId: String? = null,
)
