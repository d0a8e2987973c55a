/*
 * Runs ProviderUsageRoute with a view model and state that come from the caller instead of being
 * built here. Every visit to this destination therefore works on that one shared model.
 */
package dev.belvovik.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import dev.belvovik.mobile.ui.usage.ProviderUsageUiState
import dev.belvovik.mobile.ui.usage.ProviderUsageViewModel

/**
 * The "provider-usage" destination: runs [ProviderUsageRoute] with the nav host's shared usage
 * model and its state.
 */
@Composable
internal fun AnimatedContentScope.ProviderUsageContent(
    providerUsageViewModel: ProviderUsageViewModel,
    providerUsageState: State<ProviderUsageUiState>,
    navController: NavHostController,
) {
    // The route is not remembered, so a new one is built on every recomposition. It is then
    // invoked with this scope and the back-stack entry.
    ProviderUsageRoute(providerUsageViewModel, providerUsageState, navController)(
        this,
        LocalViewModelStoreOwner.current as NavBackStackEntry,
    )
}
