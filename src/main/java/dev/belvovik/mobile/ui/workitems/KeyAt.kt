package dev.belvovik.mobile.ui.workitems

/** Maps a flat-list index to the key of the item at that index. */
class KeyAt(
    private val key: (WorkItemSummary) -> Any,
    private val items: List<WorkItemSummary>,
) : (Int) -> Any {
    /**
     * i comes from the lazy list, so items must be the list it was sized with.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
