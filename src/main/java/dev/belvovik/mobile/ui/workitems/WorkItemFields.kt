/*
 * Editable work item values; kind defaults to the first WORK_ITEM_KINDS entry.
 */
package dev.belvovik.mobile.ui.workitems

data class WorkItemFields(
    val title: String = "",
    val description: String = "",
    val kind: String = WORK_ITEM_KINDS.first(),
    val priority: String = "medium",
    val impact: String = "medium",
)
