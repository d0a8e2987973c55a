/*
 * A callback that sets the shared flag, making the name info appear.
 */
package dev.belvovik.mobile.ui.thread

import androidx.compose.runtime.MutableState

/** Shows the name info. */
internal class ShowNameInfo(
  private val showNameInfo: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    showNameInfo.value = true
  }
}
