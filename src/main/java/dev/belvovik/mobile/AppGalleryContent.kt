/*
 * Builds one AppGalleryRoute for the current set of inputs and runs it with this
 * AnimatedContentScope as receiver, passing the back-stack entry that the NavHost supplies as the
 * view-model store owner. Outside a NavHost destination the cast fails.
 */
package dev.belvovik.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import dev.belvovik.mobile.network.ApiClient
import kotlinx.coroutines.CoroutineScope

/** The app-gallery destination: runs [AppGalleryRoute] for this back-stack entry. */
@Composable
internal fun AnimatedContentScope.AppGalleryContent(apiClient: ApiClient, scope: CoroutineScope, drawerState: DrawerState) {
    // remember is keyed on all three inputs, so recomposition reuses the same route and builds a
    // new one only when one of them changes.
    val route = remember(apiClient, scope, drawerState) { AppGalleryRoute(apiClient, scope, drawerState) }
    // Inside a NavHost destination the view-model store owner is the destination's back-stack entry.
    with(route) { invoke(LocalViewModelStoreOwner.current as NavBackStackEntry) }
}
