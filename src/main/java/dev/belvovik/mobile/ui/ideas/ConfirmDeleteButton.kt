/*
 * Renders the Delete text button, whose tap runs the view model's confirmDelete through a
 * ConfirmDeleteRef.
 */
package dev.belvovik.mobile.ui.ideas

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun ConfirmDeleteButton(viewModel: IdeasListViewModel) {
    TextButton(onClick = ConfirmDeleteRef(viewModel)) { Text("Delete") }
}
