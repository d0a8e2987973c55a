/*
 * Renders the provider usage screen from a view model and state that are passed in rather than
 * created here, so the view model and state are those the route was built with. The current state
 * value is read on each recomposition. Back pops the stack, and the other actions go to the view
 * model.
 */
package dev.belvovik.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import dev.belvovik.mobile.ui.usage.ProviderUsageScreen
import dev.belvovik.mobile.ui.usage.ProviderUsageUiState
import dev.belvovik.mobile.ui.usage.ProviderUsageViewModel

/** Destination content for the per-provider usage screen. */
class ProviderUsageRoute(
  private val providerUsageViewModel: ProviderUsageViewModel,
  private val providerUsageState: State<ProviderUsageUiState>,
  private val navController: NavHostController,
) {
  @Composable
  operator fun invoke(animatedContentScope: AnimatedContentScope, entry: NavBackStackEntry) {
    // Keyed on Unit, so the detail refresh runs once each time this destination enters
    // composition, not on every recomposition.
    LaunchedEffect(Unit) { providerUsageViewModel.refreshDetail() }
    ProviderUsageScreen(
      uiState = providerUsageState.value,
      onBack = { navController.popBackStack() },
      onRefresh = {
        providerUsageViewModel.refreshMeter()
        providerUsageViewModel.refreshDetail()
      },
      onSetDays = providerUsageViewModel::setDays,
    )
  }
}
