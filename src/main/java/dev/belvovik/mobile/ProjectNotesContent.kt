/*
 * Shows the notes of the project named in this entry's arguments. Back only pops the stack.
 */
package dev.belvovik.mobile

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.belvovik.mobile.network.ApiClient
import dev.belvovik.mobile.ui.notes.ProjectNotesScreen
import dev.belvovik.mobile.ui.notes.ProjectNotesViewModel

/** The "projects/{projectId}/notes?name={name}" destination. */
@Composable
internal fun ProjectNotesContent(apiClient: ApiClient, navController: NavHostController) {
    // The arguments are taken from the entry that owns this destination's view models.
    val args = (LocalViewModelStoreOwner.current as NavBackStackEntry).arguments
    // A missing projectId gives an empty string, which still goes to the view model.
    val projectId = args?.getString("projectId").orEmpty()
    val vm = viewModel<ProjectNotesViewModel>(factory = simpleFactory { ProjectNotesViewModel(apiClient, projectId) })
    ProjectNotesScreen(
        viewModel = vm,
        projectName = args?.getString("name").orEmpty(),
        onBack = { navController.popBackStack() },
    )
}
