/*
 * Builds the approval detail destination. It reads the request id from the back stack arguments
 * and gets a view model keyed by that id. It then collects the model's state with lifecycle
 * awareness and renders ApprovalDetailScreen, wiring approve and deny to the model and back to
 * popping the navigation stack.
 */
package dev.belvovik.mobile

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.belvovik.mobile.network.ApiClient
import dev.belvovik.mobile.ui.elevation.ApprovalDetailScreen
import dev.belvovik.mobile.ui.elevation.ApprovalDetailViewModel

internal class ApprovalDetailRoute(
    private val apiClient: ApiClient,
    private val appContext: Context,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // When the requestId argument is missing, the route returns early and composes nothing for
        // this entry. For id 42, the view model key below becomes approval-detail-42.
        val requestId =
            backStackEntry.arguments?.getString("requestId") ?: return
        // One view model per request, so switching requests does not reuse stale state.
        val model: ApprovalDetailViewModel =
            viewModel(
                key = "approval-detail-$requestId",
                factory =
                    simpleFactory {
                        ApprovalDetailViewModel(
                            apiClient = apiClient,
                            appContext = appContext,
                            requestId = requestId,
                        )
                    },
            )
        // Collection pauses while the lifecycle is below started, and each new state recomposes
        // the screen.
        val uiState by model.state.collectAsStateWithLifecycle()
        ApprovalDetailScreen(
            state = uiState,
            onApprove = model::approve,
            onDeny = model::deny,
            onBack = navController::popBackStack,
        )
    }
}
