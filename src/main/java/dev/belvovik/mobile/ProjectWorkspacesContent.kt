/*
 * Lists one project's workspaces. It reads the id and name from its own entry, builds the list
 * view model for that id, and sends a row tap to WorkspaceSelectionHandler.
 */
package dev.belvovik.mobile

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.belvovik.mobile.network.ApiClient
import dev.belvovik.mobile.ui.workspaces.ProjectWorkspacesScreen
import dev.belvovik.mobile.ui.workspaces.ProjectWorkspacesViewModel

/** The "projects/{projectId}/workspaces?name={name}" destination; a row opens its thread. */
@Composable
internal fun ProjectWorkspacesContent(apiClient: ApiClient, navController: NavHostController) {
    val args = (LocalViewModelStoreOwner.current as NavBackStackEntry).arguments
    val projectId = args?.getString("projectId").orEmpty()
    // If the projectId argument is absent, the empty id is passed on to the view model as is.
    val vm = viewModel<ProjectWorkspacesViewModel>(factory = simpleFactory { ProjectWorkspacesViewModel(apiClient, projectId) })
    ProjectWorkspacesScreen(
        viewModel = vm,
        projectName = args?.getString("name").orEmpty(),
        onBack = { navController.popBackStack() },
        onOpenWorkspace = WorkspaceSelectionHandler(navController),
    )
}
