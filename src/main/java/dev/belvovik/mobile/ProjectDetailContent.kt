/*
 * Reads the project id and name once and builds the detail view model for that id. Every link goes
 * through one helper that builds the sub-route from the page name plus the same id and name.
 */
package dev.belvovik.mobile

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.belvovik.mobile.network.ApiClient
import dev.belvovik.mobile.ui.projects.ProjectDetailScreen
import dev.belvovik.mobile.ui.projects.ProjectDetailViewModel

/**
 * The "projects/{projectId}/detail?name={name}" destination; its links lead to the project's
 * sub-routes, which take the same id and name.
 */
@Composable
internal fun ProjectDetailContent(apiClient: ApiClient, navController: NavHostController) {
    val args = (LocalViewModelStoreOwner.current as NavBackStackEntry).arguments
    // An empty id stands in when the argument is missing, and that empty id is used both for the
    // view model and in every sub-route.
    val projectId = args?.getString("projectId").orEmpty()
    val name = args?.getString("name").orEmpty()
    val vm = viewModel<ProjectDetailViewModel>(factory = simpleFactory { ProjectDetailViewModel(apiClient, projectId) })
    // For id 7, name "My app" and page notes, the route is projects/7/notes?name=My%20app. The
    // name is re-encoded because arguments arrive decoded.
    val open = { page: String -> navController.navigate("projects/$projectId/$page?name=${Uri.encode(name)}") }
    ProjectDetailScreen(
        viewModel = vm,
        projectName = name,
        onBack = { navController.popBackStack() },
        onOpenWorkItems = { open("work-items") },
        onOpenNotes = { open("notes") },
        onOpenWorkspaces = { open("workspaces") },
        onNewWorkspace = { open("new-workspace") },
    )
}
