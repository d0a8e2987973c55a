/*
 * Hosts the approvals list with two view models, one for agent requests and one for service
 * approvals, both stored in this back-stack entry. The selected tab lives in a MutableState that
 * the caller owns, so it outlives this destination. It is read here and written back through
 * onSelectTab.
 */
package dev.belvovik.mobile

import android.content.Context
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController

import dev.belvovik.mobile.network.ApiClient
import dev.belvovik.mobile.ui.elevation.ApprovalsTab
import dev.belvovik.mobile.ui.elevation.ElevationRequestsScreen
import dev.belvovik.mobile.ui.elevation.ElevationRequestsViewModel
import dev.belvovik.mobile.ui.elevation.ServiceApprovalsViewModel

import kotlinx.coroutines.CoroutineScope

/**
 * The "elevation-requests" destination: agent requests and service approvals on the tab that
 * [approvalsTab] holds; an agent request opens its detail.
 */
@Composable
internal fun ElevationRequestsContent(
    approvalsTab: MutableState<ApprovalsTab>,
    apiClient: ApiClient,
    appContext: Context,
    scope: CoroutineScope,
    drawerState: DrawerState,
    navController: NavHostController,
) {
    // One model of each per back-stack entry: the factories run only when the entry has none yet.
    val model: ElevationRequestsViewModel = viewModel(factory = simpleFactory { ElevationRequestsViewModel(apiClient, appContext) })
    // viewModel keys each model by its class, so the two different classes get separate instances
    // in the same store.
    val serviceModel: ServiceApprovalsViewModel = viewModel(factory = simpleFactory { ServiceApprovalsViewModel(apiClient, appContext) })
    // onOpenRequest puts the id into the path without encoding, so it must be a plain path
    // segment. For example, id 42 navigates to elevation-requests/42.
    ElevationRequestsScreen(
        viewModel = model,
        serviceViewModel = serviceModel,
        selectedTab = approvalsTab.value,
        onSelectTab = { approvalsTab.value = it },
        onOpenDrawer = OpenDrawerAction(scope, drawerState),
        onOpenRequest = { navController.navigate("elevation-requests/$it") },
    )
}
