package dev.belvovik.mobile.ui.projects

/** Content type per index: always null (no distinct item types). */
private class ProjectsListItemTypeLambda(
    private val items: List<ProjectSummary>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Out-of-range indexes still throw here, though the item itself is discarded.
        items[index]

        return null
    }
}
