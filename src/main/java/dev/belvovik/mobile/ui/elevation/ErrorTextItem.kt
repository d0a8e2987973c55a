/*
 * Shows the state's error as one lazy-list item in the theme's error color, and a null error is
 * drawn as empty text.
 */
package dev.belvovik.mobile.ui.elevation

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ErrorTextItem(val state: ServiceApprovalsUiState) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Text(
            text = state.error.orEmpty(),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(horizontal = 4.dp),
        )
    }
}
