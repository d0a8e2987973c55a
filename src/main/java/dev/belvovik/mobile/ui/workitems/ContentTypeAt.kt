package dev.belvovik.mobile.ui.workitems

/** Maps a flat-list index to the content type of the item at that index. */
class ContentTypeAt(
    private val contentType: (WorkItemSummary) -> Any?,
    private val items: List<WorkItemSummary>,
) : (Int) -> Any? {
    /**
     * Result may be null; the index must be valid for items.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
