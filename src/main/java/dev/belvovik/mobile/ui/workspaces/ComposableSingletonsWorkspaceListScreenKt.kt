/*
 * Holds shared composable lambdas: a title text and a "Retry" label for RowScope slots.
 */
package dev.belvovik.mobile.ui.workspaces

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

internal object ComposableSingletonsWorkspaceListScreenKt {
  /**
   * Never wraps; text past one line is cut with an ellipsis.
   */
  val workspacesTitle: @Composable () -> Unit = {
    Text("Workspaces", maxLines = 1, overflow = TextOverflow.Ellipsis)
  }

  val retryLabel: @Composable RowScope.() -> Unit = {
    Text("Retry")
  }
}
