package dev.belvovik.mobile.ui.workitems

/** Lazy-list `key` extractor for the flat list. */
internal object WorkItemKey : (WorkItemSummary) -> Any {
    /**
     * Same id key as the grouped list, so rows keep state when reordered.
     */
    override fun invoke(item: WorkItemSummary): Any = item.id
}
