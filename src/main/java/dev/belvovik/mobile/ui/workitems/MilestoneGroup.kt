package dev.belvovik.mobile.ui.workitems

/**
 * Being private, this type is visible only inside this file.
 */
private data class MilestoneGroup(
    val key: String,
    val label: String,
    val items: List<WorkItemSummary>,
)
