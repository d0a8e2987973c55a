/*
 * Builds the work-items list for one project. The view model gets the API client, the project id
 * and the shared view-preferences store. Launching from a work item opens the workspace through
 * the same handler the workspace lists use.
 */
package dev.belvovik.mobile

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.belvovik.mobile.data.ViewPreferencesStore
import dev.belvovik.mobile.network.ApiClient
import dev.belvovik.mobile.ui.workitems.WorkItemsListScreen
import dev.belvovik.mobile.ui.workitems.WorkItemsListViewModel

/**
 * The "projects/{projectId}/work-items?name={name}" destination. The arguments come from this
 * destination's own back-stack entry (the view-model owner NavHost provides), so they stay right
 * while another destination is on top.
 */
@Composable
internal fun ProjectWorkItemsContent(
    apiClient: ApiClient,
    viewPreferencesStore: ViewPreferencesStore,
    navController: NavHostController,
) {
    val args = (LocalViewModelStoreOwner.current as NavBackStackEntry).arguments
    val projectId = args?.getString("projectId").orEmpty()
    // The factory runs only on this entry's first composition, so a projectId change inside the
    // same entry would not reach an existing model.
    val vm = viewModel<WorkItemsListViewModel>(
        factory = simpleFactory { WorkItemsListViewModel(apiClient, projectId, viewPreferencesStore) },
    )
    // onLaunched receives a new WorkspaceSelectionHandler on each recomposition, because it is not
    // remembered.
    WorkItemsListScreen(
        viewModel = vm,
        projectName = args?.getString("name").orEmpty(),
        onBack = { navController.popBackStack() },
        onLaunched = WorkspaceSelectionHandler(navController),
    )
}
