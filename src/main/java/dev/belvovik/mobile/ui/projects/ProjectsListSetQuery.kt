package dev.belvovik.mobile.ui.projects

/** Search field value changes are forwarded to the ViewModel. */
internal class ProjectsListSetQuery(private val viewModel: ProjectsListViewModel) : (String) -> Unit {
    /**
     * Every keystroke is forwarded unchanged, with no trimming or debouncing here.
     */
    override fun invoke(query: String) = viewModel.setQuery(query)
}
