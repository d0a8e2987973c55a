/*
 * Supplies the composable body for the projects list destination, pairing a view model built from
 * the API client and view-preference store with the list screen. The drawer opens through the
 * shared scope and drawer state. Project taps navigate to the detail or new-workspace route, with
 * the id in the path and the URL-encoded name as a query argument.
 */
package dev.belvovik.mobile

import android.net.Uri

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import dev.belvovik.mobile.data.ViewPreferencesStore
import dev.belvovik.mobile.network.ApiClient
import dev.belvovik.mobile.ui.projects.ProjectsListScreen
import dev.belvovik.mobile.ui.projects.ProjectsListViewModel

import kotlinx.coroutines.CoroutineScope

/** Destination content for the projects list; opens a project's detail or new-workspace page. */
class ProjectsListRoute(
  private val apiClient: ApiClient,
  private val viewPreferencesStore: ViewPreferencesStore,
  private val scope: CoroutineScope,
  private val drawerState: DrawerState,
  private val navController: NavHostController,
) {
  @Composable
  operator fun invoke(animatedContentScope: AnimatedContentScope, entry: NavBackStackEntry) {
    // The factory lambda runs only when the current view model store owner holds no
    // ProjectsListViewModel yet; otherwise the existing instance is returned.
    val factory = simpleFactory { ProjectsListViewModel(apiClient, viewPreferencesStore) }
    val vm: ProjectsListViewModel = viewModel(factory = factory)
    // Uri.encode keeps characters such as "&" in a name from breaking the query; "A&B" becomes
    // "A%26B".
    ProjectsListScreen(
      vm = vm,
      onOpenDrawer = { openDrawer(scope, drawerState) },
      onOpenProject = { id, name ->
        navController.navigate("projects/$id/detail?name=${Uri.encode(name)}")
      },
      onNewWorkspace = { id, name ->
        navController.navigate("projects/$id/new-workspace?name=${Uri.encode(name)}")
      },
    )
  }
}
