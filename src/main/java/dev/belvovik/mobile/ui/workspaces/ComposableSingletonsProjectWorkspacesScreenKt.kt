/*
 * Holds one shared composable lambda that draws "Retry" text in any RowScope content slot.
 */
package dev.belvovik.mobile.ui.workspaces

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsProjectWorkspacesScreenKt {
  val retryLabel: @Composable RowScope.() -> Unit = {
    Text("Retry")
  }
}
