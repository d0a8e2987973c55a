/*
 * Forwards each prompt text change to the view model unchanged.
 */
package dev.belvovik.mobile.ui.thread

/** Bound reference to `WorkspaceThreadViewModel.updatePrompt`. */
internal class UpdatePromptRef(
  private val viewModel: WorkspaceThreadViewModel,
) : (String) -> Unit {
  override fun invoke(text: String) {
    viewModel.updatePrompt(text)
  }
}
