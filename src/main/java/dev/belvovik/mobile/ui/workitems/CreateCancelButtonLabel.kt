/*
 * Picks the cancel button's text from the list state: an in-progress discard, then an existing
 * draft, then plain cancel.
 */
package dev.belvovik.mobile.ui.workitems

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.CreateCancelButtonLabel(state: WorkItemsListUiState) {
  // Discarding is checked first, so a drafted item that is being discarded shows the progress
  // text, not "Discard".
  Text(
    if (state.discarding) {
      "Discarding…"
    } else if (state.draftedItemId != null) {
      "Discard"
    } else {
      "Cancel"
    },
  )
}
