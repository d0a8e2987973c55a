package dev.belvovik.mobile.ui.workitems

/** Default `contentType` for the milestone-grouped list: always null. */
internal object MilestoneNullContentType : (WorkItemSummary) -> Nothing? {
    /**
     * The Nothing? return type allows only null, so it never varies.
     */
    override fun invoke(item: WorkItemSummary): Nothing? = null
}
