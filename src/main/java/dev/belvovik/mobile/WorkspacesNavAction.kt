package dev.belvovik.mobile

import androidx.navigation.NavHostController

/** Navigates to the Workspaces top-level screen with [WorkspacesNavOptions]. */
internal class WorkspacesNavAction(
    private val navController: NavHostController,
) : () -> Unit {

    /**
     * Pops back to dashboard first, so Back from Workspaces returns to Dashboard.
     */
    override fun invoke() {
        navController.navigate("workspaces", WorkspacesNavOptions)
    }
}
