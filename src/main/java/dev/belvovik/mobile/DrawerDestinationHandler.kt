/*
 * Turns a drawer selection into navigation: each call closes the drawer through closeDrawer, maps
 * the DrawerDestination to a route string and navigates there.
 */
package dev.belvovik.mobile

import androidx.compose.material3.DrawerState
import androidx.navigation.NavHostController

import dev.belvovik.mobile.ui.nav.DrawerDestination

import kotlinx.coroutines.CoroutineScope

/**
 * Closes the drawer and navigates to the route associated with the selected [DrawerDestination].
 */
internal class DrawerDestinationHandler(
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
) : (DrawerDestination) -> Unit {

    override fun invoke(destination: DrawerDestination) {
        closeDrawer(scope, drawerState)
        // The same TopLevelNavOptions apply to every destination's navigation.
        navController.navigate(routeFor(destination), TopLevelNavOptions)
    }

    /**
     * With no else branch this compiles only while every DrawerDestination is listed, so each new
     * value needs a route.
     */
    private fun routeFor(action: DrawerDestination): String = when (action) {
        DrawerDestination.DASHBOARD -> "dashboard"
        DrawerDestination.WORKSPACES -> "workspaces"
        DrawerDestination.PROJECTS -> "projects"
        DrawerDestination.IDEAS -> "ideas"
        DrawerDestination.APPROVALS -> "elevation-requests"
        DrawerDestination.GALLERY -> "app-gallery"
        DrawerDestination.CHANGELOG -> "changelog"
        DrawerDestination.SYSTEM -> "system"
    }
}
