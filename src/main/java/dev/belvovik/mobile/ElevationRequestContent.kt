/*
 * Runs ApprovalDetailRoute for the back-stack entry of one elevation request. The route is built
 * from the API client, the application context and the nav controller, and the entry is handed in
 * as its argument. The cast fails outside a NavHost destination.
 */
package dev.belvovik.mobile

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.belvovik.mobile.network.ApiClient

/** The "elevation-requests/{requestId}" destination: runs [ApprovalDetailRoute] for this back-stack entry. */
@Composable
internal fun AnimatedContentScope.ElevationRequestContent(
    apiClient: ApiClient,
    appContext: Context,
    navController: NavHostController,
) {
    // Keyed on all three inputs, so the detail route survives recomposition and is rebuilt only
    // when the client, context or controller changes.
    val route = remember(apiClient, appContext, navController) { ApprovalDetailRoute(apiClient, appContext, navController) }
    // Inside a NavHost destination the view-model store owner is the destination's back-stack entry.
    with(route) { invoke(LocalViewModelStoreOwner.current as NavBackStackEntry) }
}
