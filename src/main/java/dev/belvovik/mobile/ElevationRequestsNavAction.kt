package dev.belvovik.mobile

import androidx.navigation.NavHostController

/** Navigates to the Approvals (elevation-requests) screen with [ElevationNavOptions]. */
internal class ElevationRequestsNavAction(
    private val navController: NavHostController,
) : () -> Unit {

    /**
     * The route must match the APPROVALS entry in DrawerDestinationHandler.
     */
    override fun invoke() {
        navController.navigate("elevation-requests", ElevationNavOptions)
    }
}
