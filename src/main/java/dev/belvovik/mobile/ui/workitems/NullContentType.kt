package dev.belvovik.mobile.ui.workitems

/** Default `contentType` for the flat list: every item has the same (null) content type. */
internal object NullContentType : (WorkItemSummary) -> Nothing? {
    /**
     * A null content type lets all rows share one composition reuse pool.
     */
    override fun invoke(item: WorkItemSummary): Nothing? = null
}
