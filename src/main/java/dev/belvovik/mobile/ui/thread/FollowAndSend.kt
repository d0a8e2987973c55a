/*
 * Sets the shared follow flag to true before asking the view model to send, in one no-argument
 * callback.
 */
package dev.belvovik.mobile.ui.thread

import androidx.compose.runtime.MutableState

internal class FollowAndSend(
    private val viewModel: WorkspaceThreadViewModel,
    private val follow: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        follow.value = true
        viewModel.send()
    }
}
