/*
 * Builds a SystemRoute on each recomposition, since it is not remembered, and invokes it with this
 * scope and the destination's back-stack entry.
 */
package dev.belvovik.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry

import dev.belvovik.mobile.network.ApiClient

import kotlinx.coroutines.CoroutineScope

/**
 * The "system" destination: runs [SystemRoute]. Inside a NavHost destination the view-model store
 * owner is the destination's back-stack entry.
 */
@Composable
internal fun AnimatedContentScope.SystemContent(
    apiClient: ApiClient,
    scope: CoroutineScope,
    drawerState: DrawerState,
) {
    // The cast to NavBackStackEntry throws if this runs outside a NavHost destination.
    SystemRoute(apiClient, scope, drawerState)(this, LocalViewModelStoreOwner.current as NavBackStackEntry)
}
