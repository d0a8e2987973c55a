/*
 * Reads the project id and name from this entry and builds the new-workspace view model for that
 * project. Back simply pops. A successful launch replaces this form with the new workspace's
 * thread.
 */
package dev.belvovik.mobile

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.belvovik.mobile.network.ApiClient
import dev.belvovik.mobile.ui.projects.NewWorkspaceScreen
import dev.belvovik.mobile.ui.projects.NewWorkspaceViewModel

/** The "projects/{projectId}/new-workspace?name={name}" destination; a launch opens the new thread in
 * this destination's place, so Back from the thread goes where "New workspace" was chosen. */
@Composable
internal fun NewWorkspaceContent(apiClient: ApiClient, appContext: Context, navController: NavHostController) {
    val args = (LocalViewModelStoreOwner.current as NavBackStackEntry).arguments
    val projectId = args?.getString("projectId").orEmpty()
    val vm = viewModel<NewWorkspaceViewModel>(factory = simpleFactory { NewWorkspaceViewModel(apiClient, appContext, projectId) })
    NewWorkspaceScreen(
        viewModel = vm,
        projectName = args?.getString("name").orEmpty(),
        onBack = { navController.popBackStack() },
        onLaunched = { id, title -> navController.popBackStack(); WorkspaceSelectionHandler(navController)(id, title) },
    )
}
