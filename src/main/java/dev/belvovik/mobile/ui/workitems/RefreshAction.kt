package dev.belvovik.mobile.ui.workitems

/**
 * Each invocation calls refresh once; the lambda keeps a reference to viewModel.
 */
internal fun RefreshAction(viewModel: WorkItemsListViewModel): () -> Unit =
    { viewModel.refresh() }
