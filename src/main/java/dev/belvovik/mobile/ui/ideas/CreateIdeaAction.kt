package dev.belvovik.mobile.ui.ideas

/** Submits a new idea by name + notes. */
internal class CreateIdeaAction(
    private val viewModel: IdeasListViewModel,
) : (String, String) -> Unit {

    /**
     * Forwards name and notes exactly as given, empty strings included.
     */
    override fun invoke(name: String, notes: String): Unit = viewModel.createIdea(name, notes)
}
