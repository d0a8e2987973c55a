/*
 * Labels the edit form's save button from a plain saving flag instead of the whole list state.
 */
package dev.belvovik.mobile.ui.workitems

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.EditSaveButtonLabel(saving: Boolean) {
  Text(if (saving) "Saving…" else "Save")
}
