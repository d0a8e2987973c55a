/*
 * Labels the AI draft button, switching to progress text while the list state reports drafting
 * under way.
 */
package dev.belvovik.mobile.ui.workitems

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.CreateDraftButtonLabel(state: WorkItemsListUiState) {
  Text(if (state.drafting) "Drafting…" else "Draft with AI")
}
