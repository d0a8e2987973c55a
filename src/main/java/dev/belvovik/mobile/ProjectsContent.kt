/*
 * Builds one ProjectsListRoute from five dependencies and invokes it as a function taking this
 * AnimatedContentScope and the destination's back-stack entry. The entry comes from the view-model
 * store owner, and the cast fails outside a NavHost destination.
 */
package dev.belvovik.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.belvovik.mobile.data.ViewPreferencesStore
import dev.belvovik.mobile.network.ApiClient
import kotlinx.coroutines.CoroutineScope

/** The projects destination: runs [ProjectsListRoute] for this back-stack entry. */
@Composable
internal fun AnimatedContentScope.ProjectsContent(
    apiClient: ApiClient,
    viewPreferencesStore: ViewPreferencesStore,
    scope: CoroutineScope,
    drawerState: DrawerState,
    navController: NavHostController,
) {
    // All five inputs are remember keys, so a change to any one of them builds a new route;
    // otherwise the same route is reused across recompositions.
    val route = remember(apiClient, viewPreferencesStore, scope, drawerState, navController) {
        ProjectsListRoute(apiClient, viewPreferencesStore, scope, drawerState, navController)
    }
    // Inside a NavHost destination the view-model store owner is the destination's back-stack entry.
    route(this, LocalViewModelStoreOwner.current as NavBackStackEntry)
}
