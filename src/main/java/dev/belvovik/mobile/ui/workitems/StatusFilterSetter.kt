/*
 * Adapts the view model's status filter setter into a callback; a null status is passed through
 * unchanged.
 */
package dev.belvovik.mobile.ui.workitems

internal fun StatusFilterSetter(viewModel: WorkItemsListViewModel) =
    { status: String? -> viewModel.setStatusFilter(status) }
