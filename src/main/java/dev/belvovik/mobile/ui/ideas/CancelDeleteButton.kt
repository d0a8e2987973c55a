package dev.belvovik.mobile.ui.ideas

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun CancelDeleteButton(viewModel: IdeasListViewModel) {
    // Tapping calls cancelDelete through CancelDeleteRef, so this button deletes nothing itself.
    TextButton(onClick = CancelDeleteRef(viewModel)) { Text("Cancel") }
}
