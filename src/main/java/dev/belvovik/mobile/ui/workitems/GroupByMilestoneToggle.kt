/*
 * Returns a no-argument callback that asks the view model to toggle milestone grouping on each
 * call.
 */
package dev.belvovik.mobile.ui.workitems

internal fun GroupByMilestoneToggle(viewModel: WorkItemsListViewModel): () -> Unit =
    { viewModel.toggleGroupByMilestone() }
