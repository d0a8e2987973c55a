package dev.belvovik.mobile.ui.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import dev.belvovik.mobile.ui.common.RefreshIconButton

/**
 * Stands in for the RowScope receiver lambda; the receiver is not used.
 */
internal class DashboardTopBarRefreshSlot(
  private val viewModel: DashboardViewModel,
) {
  @Composable
  operator fun RowScope.invoke() {
    RefreshIconButton(onClick = viewModel::refresh)
  }
}
