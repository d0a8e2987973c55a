/*
 * Hosts the dashboard screen. Its view model is built once per entry through simpleFactory, with
 * DashboardViewModelProvider used as the constructor lambda. Each screen callback wraps either the
 * nav controller or the drawer scope and state.
 */
package dev.belvovik.mobile

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController

import dev.belvovik.mobile.network.ApiClient
import dev.belvovik.mobile.ui.dashboard.DashboardScreen
import dev.belvovik.mobile.ui.dashboard.DashboardViewModel

import kotlinx.coroutines.CoroutineScope

/** The "dashboard" destination: its rows and tiles open the other screens. */
@Composable
internal fun DashboardContent(
    apiClient: ApiClient,
    scope: CoroutineScope,
    drawerState: DrawerState,
    navController: NavHostController,
) {
    // One model per back-stack entry: the factory runs only when the entry has none yet.
    val model: DashboardViewModel = viewModel(factory = simpleFactory(DashboardViewModelProvider(apiClient)))
    // None of these callback objects is remembered, so each recomposition builds new ones and
    // passes them to the screen.
    DashboardScreen(
        viewModel = model,
        onOpenDrawer = OpenDrawerAction(scope, drawerState),
        onOpenWorkspace = WorkspaceSelectionHandler(navController),
        onOpenApprovals = ElevationRequestsNavAction(navController),
        onOpenProjects = ProjectsNavAction(navController),
        onOpenWorkspaces = WorkspacesNavAction(navController),
        onOpenGallery = GalleryNavAction(navController),
        onOpenUsage = ProviderUsageNavAction(navController),
    )
}
