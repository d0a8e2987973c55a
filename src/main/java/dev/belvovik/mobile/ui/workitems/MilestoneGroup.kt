package dev.belvovik.mobile.ui.workitems

/** One milestone heading and the items under it. */
internal data class MilestoneGroup(
    val key: String,
    val label: String,
    val items: List<WorkItemSummary>,
)

/**
 * Splits [items] into one group per milestone, in the order of [milestones], keeping the items'
 * own order inside each group. Items with no milestone, or one not in [milestones], share a last
 * "No milestone" group; groups without items are left out.
 */
internal fun groupByMilestone(
    items: List<WorkItemSummary>,
    milestones: List<MilestoneSummary>,
): List<MilestoneGroup> {
    val known = milestones.map { it.id }.toSet()
    val byMilestone = items.groupBy { it.milestoneId?.takeIf { id -> id in known } }
    return milestones.mapNotNull { m -> byMilestone[m.id]?.let { MilestoneGroup(m.id, m.name, it) } } +
        listOfNotNull(byMilestone[null]?.let { MilestoneGroup("", "No milestone", it) })
}
