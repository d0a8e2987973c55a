/*
 * Turns a call to viewModel.refresh into a no-argument callback.
 */
package dev.belvovik.mobile.ui.dashboard

internal class RefreshDashboardAction(
  private val viewModel: DashboardViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.refresh()
  }
}
