package dev.belvovik.mobile.ui.projects

/** Refresh action delegates to the ViewModel. */
internal class ProjectsListRefreshAction(private val viewModel: ProjectsListViewModel) : () -> Unit {
    /**
     * Each call runs refresh once on the ViewModel given at construction.
     */
    override fun invoke() = viewModel.refresh()
}
