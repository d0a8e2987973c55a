package dev.belvovik.mobile.ui.thread

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Other interactions, including drag start, leave following as is; ending away from the bottom
 * turns it off.
 */
internal class DragEndFollow(
  private val listState: LazyListState,
  private val follow: MutableState<Boolean>,
) : FlowCollector<Interaction> {
  override suspend fun emit(value: Interaction) {
    // When a drag ends or is cancelled: we're following iff we ended at the bottom.
    if (value is DragInteraction.Stop || value is DragInteraction.Cancel) {
      follow.value = !listState.canScrollBackward
    }
  }
}
