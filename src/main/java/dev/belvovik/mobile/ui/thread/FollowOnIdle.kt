package dev.belvovik.mobile.ui.thread

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Only ever turns following on; a true value leaves it unchanged.
 */
internal class FollowOnIdle(
  private val follow: MutableState<Boolean>,
) : FlowCollector<Boolean> {
  override suspend fun emit(value: Boolean) {
    // Once the list can no longer scroll back (it is at the bottom), follow new items again.
    if (!value) follow.value = true
  }
}
