package dev.belvovik.mobile.ui.workitems

/** Maps a milestone-grouped list index to the key of the item at that index. */
class MilestoneKeyAt(
    private val key: (WorkItemSummary) -> Any,
    private val items: List<WorkItemSummary>,
) : (Int) -> Any {
    /**
     * An index beyond items throws IndexOutOfBoundsException rather than returning a fallback key.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
