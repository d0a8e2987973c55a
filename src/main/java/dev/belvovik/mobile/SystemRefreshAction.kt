/*
 * No-argument callback that forwards each call to refresh on the held SystemViewModel.
 */
package dev.belvovik.mobile

import dev.belvovik.mobile.ui.system.SystemViewModel

internal class SystemRefreshAction(
    private val viewModel: SystemViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
