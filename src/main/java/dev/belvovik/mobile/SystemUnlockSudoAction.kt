/*
 * One-argument callback that passes the given password unchanged to unlockSudo on the held
 * SystemViewModel.
 */
package dev.belvovik.mobile

import dev.belvovik.mobile.ui.system.SystemViewModel

internal class SystemUnlockSudoAction(
    private val viewModel: SystemViewModel,
) : (String) -> Unit {
    override fun invoke(password: String) {
        viewModel.unlockSudo(password)
    }
}
