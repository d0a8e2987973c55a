/*
 * Lists every workspace. The view model is built with the API client and the preferences store,
 * and a row opens its thread through WorkspaceSelectionHandler.
 */
package dev.belvovik.mobile

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController

import dev.belvovik.mobile.data.ViewPreferencesStore
import dev.belvovik.mobile.network.ApiClient
import dev.belvovik.mobile.ui.workspaces.WorkspaceListScreen
import dev.belvovik.mobile.ui.workspaces.WorkspaceListViewModel

import kotlinx.coroutines.CoroutineScope

/** The "workspaces" destination: every workspace; a row opens its thread. */
@Composable
internal fun WorkspacesContent(
    apiClient: ApiClient,
    viewPreferencesStore: ViewPreferencesStore,
    navController: NavHostController,
    scope: CoroutineScope,
    drawerState: DrawerState,
) {
    // One model per back-stack entry: the factory runs only when the entry has none yet.
    val model: WorkspaceListViewModel = viewModel(factory = simpleFactory { WorkspaceListViewModel(apiClient, viewPreferencesStore) })
    // The drawer and selection callbacks are built anew on each recomposition, because neither is
    // remembered.
    WorkspaceListScreen(
        viewModel = model,
        onOpenDrawer = OpenDrawerAction(scope, drawerState),
        onOpenWorkspace = WorkspaceSelectionHandler(navController),
    )
}
