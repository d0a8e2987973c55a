/*
 * Builds the system screen's view model from the API client and passes its collected state to the
 * screen. Each restart and sudo callback is a separate action object holding that view model. The
 * drawer opens through the shared scope and drawer state.
 */
package dev.belvovik.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry

import dev.belvovik.mobile.network.ApiClient
import dev.belvovik.mobile.ui.system.SystemScreen
import dev.belvovik.mobile.ui.system.SystemViewModel

import kotlinx.coroutines.CoroutineScope

/** Destination content for the system screen. */
class SystemRoute(
  private val apiClient: ApiClient,
  private val scope: CoroutineScope,
  private val drawerState: DrawerState,
) {
  @Composable
  operator fun invoke(animatedContentScope: AnimatedContentScope, entry: NavBackStackEntry) {
    val factory = simpleFactory { SystemViewModel(apiClient) }
    val vm: SystemViewModel = viewModel(factory = factory)
    // Collection stops while the lifecycle is below STARTED, so updates emitted in the background
    // show up only after the screen returns; each new value recomposes the screen.
    val ui by vm.state.collectAsStateWithLifecycle()
    SystemScreen(
      state = ui,
      onRequestRestart = SystemRequestRestartAction(vm),
      onConfirmRestart = SystemConfirmRestartAction(vm),
      onDismissRestart = SystemDismissRestartAction(vm),
      onUnlockSudo = SystemUnlockSudoAction(vm),
      onLockSudo = SystemLockSudoAction(vm),
      onRefresh = SystemRefreshAction(vm),
      onOpenDrawer = { openDrawer(scope, drawerState) },
    )
  }
}
