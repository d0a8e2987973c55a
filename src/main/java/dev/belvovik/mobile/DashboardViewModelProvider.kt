/*
 * Acts as a factory function: every call builds a fresh DashboardViewModel around the same stored
 * apiClient.
 */
package dev.belvovik.mobile

import dev.belvovik.mobile.network.ApiClient
import dev.belvovik.mobile.ui.dashboard.DashboardViewModel

/**
 * Provides a [DashboardViewModel] backed by [apiClient].
 */
internal class DashboardViewModelProvider(
    private val apiClient: ApiClient,
) : () -> DashboardViewModel {
    override fun invoke(): DashboardViewModel = DashboardViewModel(apiClient)
}
