package dev.belvovik.mobile.ui.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.belvovik.mobile.ui.common.BackIconButton
import dev.belvovik.mobile.ui.common.ErrorRetry
import dev.belvovik.mobile.ui.common.formatRelativeTime

/** A project's notes, in the order the server sends them. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProjectNotesScreen(viewModel: ProjectNotesViewModel, projectName: String, onBack: () -> Unit) {
	val state by viewModel.state.collectAsStateWithLifecycle()
	Scaffold(
		topBar = {
			TopAppBar(title = { Text(if (projectName.isEmpty()) "Notes" else "Notes · $projectName") }, navigationIcon = { BackIconButton(onBack) })
		},
	) { inner ->
		Box(Modifier.fillMaxSize().padding(inner)) {
			when {
				state.loading && state.notes.isEmpty() -> CircularProgressIndicator(Modifier.align(Alignment.Center))
				// Notes loaded earlier stay on screen when a later refresh fails.
				state.error != null && state.notes.isEmpty() -> ErrorRetry(
					state.error.orEmpty(),
					viewModel::refresh,
					Modifier.align(Alignment.Center),
					label = ComposableSingletonsProjectNotesScreenKt.retryLabel,
				)
				state.notes.isEmpty() -> Text("No notes yet.", Modifier.align(Alignment.Center))
				else -> LazyColumn(
					contentPadding = PaddingValues(16.dp),
					verticalArrangement = Arrangement.spacedBy(12.dp),
				) {
					items(state.notes, key = { it.id }) { note ->
						Card(Modifier.fillMaxWidth()) {
							Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
								Text(note.title.ifBlank { "Untitled" }, style = MaterialTheme.typography.titleMedium)
								formatRelativeTime(note.updatedAt).takeIf { it.isNotEmpty() }?.let {
									Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
								}
								if (note.body.isNotBlank()) Text(note.body, style = MaterialTheme.typography.bodyMedium)
							}
						}
					}
				}
			}
		}
	}
}
