/*
 * A callback that clears the shared flag, hiding the name info.
 */
package dev.belvovik.mobile.ui.thread

import androidx.compose.runtime.MutableState

/** Hides the name info. */
internal class HideNameInfo(
  private val showNameInfo: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    showNameInfo.value = false
  }
}
