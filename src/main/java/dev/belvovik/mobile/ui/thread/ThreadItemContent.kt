/*
 * Picks the composable row for each thread item by its type. Bubbles get a width cap chosen by
 * side, so a mine bubble uses mineMaxWidth. Activity groups read their open state from the
 * expanded key set and report taps by key. Typing rows get the queued flag.
 */
package dev.belvovik.mobile.ui.thread

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

/**
 * The body of the thread's `items(...)` block: renders the row for the item at `index`.
 */
internal class ThreadItemContent(
  private val items: List<ThreadItem>,
  private val mineMaxWidth: Dp,
  private val theirsMaxWidth: Dp,
  private val expanded: Set<String>,
  private val onToggleActivity: (String) -> Unit,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // Any other item type falls to else and draws nothing.
    when (val item = items[index]) {
      is ThreadItem.DayDivider -> DayDivider(item.label)
      is ThreadItem.Bubble ->
        BubbleRow(item, if (item.mine) mineMaxWidth else theirsMaxWidth)
      is ThreadItem.ActivityGroup ->
        ActivityGroupRow(
          group = item,
          expanded = expanded.contains(item.key),
          onToggle = { onToggleActivity(item.key) },
        )
      is ThreadItem.Typing -> TypingRow(queued = item.queued)
      else -> {}
    }
  }
}
