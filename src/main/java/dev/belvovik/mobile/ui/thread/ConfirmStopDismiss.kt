/*
 * A reusable dismiss callback that sets the shared confirmation flag back to false.
 */
package dev.belvovik.mobile.ui.thread

import androidx.compose.runtime.MutableState

/** Closes the stop confirmation. */
internal class ConfirmStopDismiss(
  private val confirmStop: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    confirmStop.value = false
  }
}
