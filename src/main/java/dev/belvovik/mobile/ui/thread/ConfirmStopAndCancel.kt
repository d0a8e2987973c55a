/*
 * Sets the shared stop-confirmation flag to false, then cancels the view model's active job, all
 * in one no-argument callback.
 */
package dev.belvovik.mobile.ui.thread

import androidx.compose.runtime.MutableState

internal class ConfirmStopAndCancel(
    private val viewModel: WorkspaceThreadViewModel,
    private val confirmStop: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmStop.value = false
        viewModel.cancelActiveJob()
    }
}
