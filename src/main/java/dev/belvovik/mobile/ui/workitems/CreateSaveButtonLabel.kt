/*
 * Labels the create form's save button, switching to progress text while the list state reports
 * saving.
 */
package dev.belvovik.mobile.ui.workitems

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.CreateSaveButtonLabel(state: WorkItemsListUiState) {
  Text(if (state.saving) "Saving…" else "Save")
}
