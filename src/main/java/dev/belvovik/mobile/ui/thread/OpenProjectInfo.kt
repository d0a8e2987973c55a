/*
 * Handles the project action: it clears the name-info flag, then asks the caller to open the
 * thread's project.
 */
package dev.belvovik.mobile.ui.thread

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** Hides the name info and opens the thread's project. */
internal class OpenProjectInfo(
  private val onOpenProject: (id: String, name: String) -> Unit,
  private val showNameInfo: MutableState<Boolean>,
  private val state: State<WorkspaceThreadUiState>,
) : () -> Unit {
  override fun invoke() {
    showNameInfo.value = false
    // Reads the current state when tapped, not when built, so the latest project is used.
    onOpenProject(state.value.projectId, state.value.projectName)
  }
}
