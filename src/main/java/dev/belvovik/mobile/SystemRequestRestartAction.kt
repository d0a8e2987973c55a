/*
 * Function object that forwards each call to requestRestart on the held SystemViewModel.
 */
package dev.belvovik.mobile

import dev.belvovik.mobile.ui.system.SystemViewModel

internal class SystemRequestRestartAction(
    private val viewModel: SystemViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.requestRestart()
    }
}
