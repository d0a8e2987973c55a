/*
 * Shows a close icon button only while the observed query is non-empty, and tapping it passes an
 * empty string to setQuery.
 */
package dev.belvovik.mobile.ui.projects

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** Clear button shown while a search query is active. */
internal class ProjectsListClearQueryButton(
    private val state: State<ProjectsListUiState>,
    private val viewModel: ProjectsListViewModel,
) {
    @Composable
    operator fun invoke() {
        // Reading state.value during composition recomposes this whenever the query changes, which
        // adds or removes the button.
        if (state.value.query.isNotEmpty()) {
            IconButton(
                onClick = { viewModel.setQuery("") },
                content = { Icon(Icons.Default.Close, contentDescription = "Limpiar búsqueda") },
            )
        }
    }
}
