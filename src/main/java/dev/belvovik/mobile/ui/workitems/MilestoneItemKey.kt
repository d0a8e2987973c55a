package dev.belvovik.mobile.ui.workitems

/** Lazy-list `key` extractor for the milestone-grouped items. */
internal object MilestoneItemKey : (WorkItemSummary) -> Any {
    /**
     * Ids must be unique across the list, since Compose rejects duplicate keys.
     */
    override fun invoke(item: WorkItemSummary): Any = item.id
}
