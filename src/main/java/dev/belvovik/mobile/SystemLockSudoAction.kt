/*
 * No-argument callback that forwards each call to lockSudo on the held SystemViewModel.
 */
package dev.belvovik.mobile

import dev.belvovik.mobile.ui.system.SystemViewModel

internal class SystemLockSudoAction(
    private val viewModel: SystemViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.lockSudo()
    }
}
