/*
 * Function object that tells the view model to show the create-idea dialog.
 */
package dev.belvovik.mobile.ui.ideas

/** Opens the create-idea dialog. */
internal class ShowCreateDialogAction(
    private val viewModel: IdeasListViewModel,
) : () -> Unit {

    override fun invoke(): Unit = viewModel.showCreateDialog()
}
