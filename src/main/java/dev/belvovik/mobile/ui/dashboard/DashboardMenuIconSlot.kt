package dev.belvovik.mobile.ui.dashboard

import androidx.compose.runtime.Composable
import dev.belvovik.mobile.ui.common.MenuIconButton

/**
 * Stands in for a composable slot lambda; every call draws a menu button that forwards its clicks to
 * onOpenDrawer.
 */
internal class DashboardMenuIconSlot(
  private val onOpenDrawer: () -> Unit,
) {
  @Composable
  operator fun invoke() {
    MenuIconButton(onClick = onOpenDrawer)
  }
}
