/*
 * Opens one workspace's thread. It reads the id and title from this entry, builds the thread view
 * model with the application context, and lets the thread open a project's detail by id and name.
 */
package dev.belvovik.mobile

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.belvovik.mobile.network.ApiClient
import dev.belvovik.mobile.ui.thread.WorkspaceThreadScreen
import dev.belvovik.mobile.ui.thread.WorkspaceThreadViewModel

/** The "workspaces/{workspaceId}?title={title}" destination: the workspace's thread. */
@Composable
internal fun WorkspaceDetailContent(apiClient: ApiClient, appContext: Context, navController: NavHostController) {
    val args = (LocalViewModelStoreOwner.current as NavBackStackEntry).arguments
    val workspaceId = args?.getString("workspaceId").orEmpty()
    // The thread view model is created once per entry for the workspace id read above; an absent
    // id becomes an empty string.
    val vm = viewModel<WorkspaceThreadViewModel>(factory = simpleFactory { WorkspaceThreadViewModel(apiClient, appContext, workspaceId) })
    WorkspaceThreadScreen(
        viewModel = vm,
        title = args?.getString("title").orEmpty(),
        onBack = { navController.popBackStack() },
        onOpenProject = { id, name -> navController.navigate("projects/$id/detail?name=${Uri.encode(name)}") },
    )
}
