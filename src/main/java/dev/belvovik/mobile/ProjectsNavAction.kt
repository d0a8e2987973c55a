package dev.belvovik.mobile

import androidx.navigation.NavHostController

/** Navigates to the Projects top-level screen with [ProjectsNavOptions]. */
internal class ProjectsNavAction(
    private val navController: NavHostController,
) : () -> Unit {

    /**
     * Pops back to dashboard first, so Back from Projects returns to Dashboard.
     */
    override fun invoke() {
        navController.navigate("projects", ProjectsNavOptions)
    }
}
