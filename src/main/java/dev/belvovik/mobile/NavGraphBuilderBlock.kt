/*
 * Registers the app's navigation destinations on a NavGraphBuilder by mapping each route pattern
 * to the composable that draws it. The constructor captures shared dependencies once, and each
 * destination receives only the ones it uses. Top-level routes take no arguments. Detail routes
 * declare a required string ID in the path, and all but the elevation request route also take an
 * optional name or title query argument that defaults to empty. An instance can be passed where a
 * NavHost expects a NavGraphBuilder.() -> Unit builder.
 */
package dev.belvovik.mobile

import android.content.Context
import android.net.Uri
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import dev.belvovik.mobile.data.ViewPreferencesStore
import dev.belvovik.mobile.network.ApiClient
import dev.belvovik.mobile.ui.elevation.ApprovalsTab
import dev.belvovik.mobile.ui.ideas.IdeasListScreen
import dev.belvovik.mobile.ui.ideas.IdeasListViewModel
import dev.belvovik.mobile.ui.usage.ProviderUsageUiState
import dev.belvovik.mobile.ui.usage.ProviderUsageViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class NavGraphBuilderBlock(
    private val apiClient: ApiClient,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val navController: NavHostController,
    private val viewPreferencesStore: ViewPreferencesStore,
    private val approvalsTab: MutableState<ApprovalsTab>,
    private val appContext: Context,
    private val providerUsageViewModel: ProviderUsageViewModel,
    private val providerUsageState: State<ProviderUsageUiState>,
) : (NavGraphBuilder) -> Unit {
    override fun invoke(navHost: NavGraphBuilder) {
        // Route strings are the navigation keys. PopToDashboardOptions pops back to "dashboard" by
        // name, so renaming this route means changing it there too.
        navHost.composable("dashboard") {
            DashboardContent(apiClient, scope, drawerState, navController)
        }
        navHost.composable("workspaces") {
            WorkspacesContent(apiClient, viewPreferencesStore, navController, scope, drawerState)
        }
        // The selected approvals tab lives in state passed in from outside, so it is not reset
        // when this destination leaves composition and is shown again.
        navHost.composable("elevation-requests") {
            ElevationRequestsContent(approvalsTab, apiClient, appContext, scope, drawerState, navController)
        }
        navHost.composable("app-gallery") {
            AppGalleryContent(apiClient, scope, drawerState)
        }
        navHost.composable("changelog") {
            ChangelogContent(scope, drawerState)
        }
        navHost.composable("system") {
            SystemContent(apiClient, scope, drawerState)
        }
        // The usage view model comes from the constructor, so this destination shares the caller's
        // instance rather than getting one scoped to its back stack entry.
        navHost.composable("provider-usage") {
            ProviderUsageContent(providerUsageViewModel, providerUsageState, navController)
        }
        navHost.composable("projects") {
            ProjectsContent(apiClient, viewPreferencesStore, scope, drawerState, navController)
        }
        navHost.composable("ideas") {
            // viewModel scopes the instance to this back stack entry. The factory lambda runs only
            // when no IdeasListViewModel exists there yet, and recompositions reuse that instance.
            val vm = viewModel<IdeasListViewModel>(factory = simpleFactory { IdeasListViewModel(apiClient) })
            IdeasListScreen(
                vm = vm,
                openDrawer = { scope.launch { drawerState.open() } },
                onIdeaClick = { id, name ->
                    navController.navigate("ideas/$id/detail?name=${Uri.encode(name)}")
                },
            )
        }
        // A match requires ideaId, while name has a default. So "ideas/42/detail" with no query
        // still opens this screen, with name set to "".
        navHost.composable(
            "ideas/{ideaId}/detail?name={name}",
            arguments = listOf(
                navArgument("ideaId") { type = NavType.StringType },
                navArgument("name") { type = NavType.StringType; defaultValue = "" },
            ),
        ) {
            IdeaDetailContent(apiClient, navController)
        }
        // The project routes that follow share one shape: a required projectId path segment plus
        // an optional name query argument that defaults to empty.
        navHost.composable(
            "projects/{projectId}/detail?name={name}",
            arguments = listOf(
                navArgument("projectId") { type = NavType.StringType },
                navArgument("name") { type = NavType.StringType; defaultValue = "" },
            ),
        ) {
            ProjectDetailContent(apiClient, navController)
        }
        navHost.composable(
            "projects/{projectId}/work-items?name={name}",
            arguments = listOf(
                navArgument("projectId") { type = NavType.StringType },
                navArgument("name") { type = NavType.StringType; defaultValue = "" },
            ),
        ) {
            ProjectWorkItemsContent(apiClient, viewPreferencesStore, navController)
        }
        navHost.composable(
            "projects/{projectId}/notes?name={name}",
            arguments = listOf(
                navArgument("projectId") { type = NavType.StringType },
                navArgument("name") { type = NavType.StringType; defaultValue = "" },
            ),
        ) {
            ProjectNotesContent(apiClient, navController)
        }
        navHost.composable(
            "projects/{projectId}/workspaces?name={name}",
            arguments = listOf(
                navArgument("projectId") { type = NavType.StringType },
                navArgument("name") { type = NavType.StringType; defaultValue = "" },
            ),
        ) {
            ProjectWorkspacesContent(apiClient, navController)
        }
        navHost.composable(
            "projects/{projectId}/new-workspace?name={name}",
            arguments = listOf(
                navArgument("projectId") { type = NavType.StringType },
                navArgument("name") { type = NavType.StringType; defaultValue = "" },
            ),
        ) {
            NewWorkspaceContent(apiClient, appContext, navController)
        }
        // This route takes its optional label as title rather than name, so callers must append
        // ?title= instead.
        navHost.composable(
            "workspaces/{workspaceId}?title={title}",
            arguments = listOf(
                navArgument("workspaceId") { type = NavType.StringType },
                navArgument("title") { type = NavType.StringType; defaultValue = "" },
            ),
        ) {
            WorkspaceDetailContent(apiClient, appContext, navController)
        }
        // Unlike the other detail routes, this one declares no optional label argument, only
        // requestId.
        navHost.composable(
            "elevation-requests/{requestId}",
            arguments = listOf(
                navArgument("requestId") { type = NavType.StringType },
            ),
        ) {
            ElevationRequestContent(apiClient, appContext, navController)
        }
    }
}
