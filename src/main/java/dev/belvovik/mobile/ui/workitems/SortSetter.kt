/*
 * Adapts the view model's sort setter into a callback that takes the chosen sort field.
 */
package dev.belvovik.mobile.ui.workitems

internal fun SortSetter(viewModel: WorkItemsListViewModel) =
    { sort: WorkItemSortField -> viewModel.setSort(sort) }
