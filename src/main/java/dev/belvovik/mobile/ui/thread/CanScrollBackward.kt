package dev.belvovik.mobile.ui.thread

import androidx.compose.foundation.lazy.LazyListState

/** Whether the list can still scroll back, i.e. is not at the bottom. */
internal class CanScrollBackward(
  private val listState: LazyListState,
) : () -> Boolean {
  /**
   * Evaluated on each call, so it reflects the current scroll position.
   */
  override fun invoke(): Boolean = listState.canScrollBackward
}
