package dev.belvovik.mobile.ui.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import dev.belvovik.mobile.ui.common.RefreshIconButton

/**
 * Implements the RowScope receiver lambda; the receiver arrives as scope and is not used.
 */
internal class DashboardTopBarRefreshSlot(
  private val viewModel: DashboardViewModel,
) : @Composable RowScope.() -> Unit {
  @Composable
  override fun invoke(scope: RowScope) {
    RefreshIconButton(onClick = viewModel::refresh)
  }
}
