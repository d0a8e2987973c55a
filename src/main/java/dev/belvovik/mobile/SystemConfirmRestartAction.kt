/*
 * Function object that forwards each call to confirmRestart on the held SystemViewModel.
 */
package dev.belvovik.mobile

import dev.belvovik.mobile.ui.system.SystemViewModel

internal class SystemConfirmRestartAction(
    private val viewModel: SystemViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.confirmRestart()
    }
}
