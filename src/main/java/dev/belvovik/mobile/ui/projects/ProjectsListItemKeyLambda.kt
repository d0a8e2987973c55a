package dev.belvovik.mobile.ui.projects

/** Maps a list index to the key computed from the item at that index. */
private class ProjectsListItemKeyLambda(
    private val key: (Int, ProjectSummary) -> Any,
    private val items: List<ProjectSummary>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Index must lie within items; an out-of-range index throws.
        return key(index, items[index])
    }
}
