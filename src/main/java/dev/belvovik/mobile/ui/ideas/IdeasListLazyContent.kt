/*
 * Fills a lazy list from the current ideas state, giving each row its idea, whether it is the one
 * now being deleted, an open callback and a delete request sent to the view model.
 */
package dev.belvovik.mobile.ui.ideas

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/** Populates the ideas list with one row per idea, keyed by its id. */
internal class IdeasListLazyContent(
    private val state: State<IdeasListUiState>,
    private val onOpenIdea: (id: String, name: String) -> Unit,
    private val viewModel: IdeasListViewModel,
) : (LazyListScope) -> Unit {

    override fun invoke(lazyColumn: LazyListScope) {
        val ideas = state.value.ideas
        // Rows are keyed by idea id, so ids must be distinct, since Compose rejects duplicate keys
        // in one list.
        lazyColumn.items(ideas, key = { it.id }) { idea ->
            IdeaRow(
                idea,
                idea.id == state.value.deletingId,
                remember(onOpenIdea, idea) { { onOpenIdea(idea.id, idea.name) } },
                { viewModel.requestDelete(idea) },
            )
        }
    }
}
