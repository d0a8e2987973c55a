/*
 * Function object that forwards each call to dismissRestart on the held SystemViewModel.
 */
package dev.belvovik.mobile

import dev.belvovik.mobile.ui.system.SystemViewModel

internal class SystemDismissRestartAction(
    private val viewModel: SystemViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissRestart()
    }
}
