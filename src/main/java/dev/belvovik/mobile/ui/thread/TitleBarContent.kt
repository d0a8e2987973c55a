/*
 * Draws the thread title with the live status from the current UI state.
 */
package dev.belvovik.mobile.ui.thread

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/**
 * The top-bar title+status slot.
 */
internal class TitleBarContent(
  private val fullTitle: String,
  private val state: State<WorkspaceThreadUiState>,
) {
  @Composable
  operator fun invoke() {
    // Reading state.value here recomposes the title whenever the status changes.
    ThreadTitle(fullTitle, state.value.liveStatus)
  }
}
