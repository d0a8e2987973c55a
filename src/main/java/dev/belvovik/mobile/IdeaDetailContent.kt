/*
 * Reads the idea id and name from its own back-stack entry and builds the detail view model for
 * that id. It then points the screen's back, workspace and project callbacks at the nav
 * controller.
 */
package dev.belvovik.mobile

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.belvovik.mobile.network.ApiClient
import dev.belvovik.mobile.ui.ideas.IdeaDetailScreen
import dev.belvovik.mobile.ui.ideas.IdeaDetailViewModel

/**
 * The "ideas/{ideaId}/detail?name={name}" destination: a workspace opens its thread, a promoted
 * project its detail, and a deleted idea goes back.
 */
@Composable
internal fun IdeaDetailContent(apiClient: ApiClient, navController: NavHostController) {
    // If the bundle or the key is missing, the id falls back to an empty string, which is still
    // handed to the view model.
    val args = (LocalViewModelStoreOwner.current as NavBackStackEntry).arguments
    val ideaId = args?.getString("ideaId").orEmpty()
    val vm = viewModel<IdeaDetailViewModel>(factory = simpleFactory { IdeaDetailViewModel(apiClient, ideaId) })
    IdeaDetailScreen(
        viewModel = vm,
        ideaName = args?.getString("name").orEmpty(),
        onBack = { navController.popBackStack() },
        onOpenWorkspace = remember(navController) { WorkspaceSelectionHandler(navController) },
        onOpenProject = { id, name -> navController.navigate("projects/$id/detail?name=${Uri.encode(name)}") },
    )
}
