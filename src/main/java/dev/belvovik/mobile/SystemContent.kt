package dev.belvovik.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavBackStackEntry

import dev.belvovik.mobile.network.ApiClient

import kotlinx.coroutines.CoroutineScope

/**
 * The "system" destination: runs [SystemRoute]. The NavHost provides the back-stack entry as the
 * lifecycle owner of its destination's content.
 */
@Composable
internal fun AnimatedContentScope.SystemContent(
    apiClient: ApiClient,
    scope: CoroutineScope,
    drawerState: DrawerState,
) {
    SystemRoute(apiClient, scope, drawerState)(this, LocalLifecycleOwner.current as NavBackStackEntry)
}
