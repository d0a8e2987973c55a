/*
 * Closes the drawer, then navigates to the provider-usage route, as one no-argument function.
 */
package dev.belvovik.mobile

import androidx.compose.material3.DrawerState
import androidx.navigation.NavHostController

import kotlinx.coroutines.CoroutineScope

/**
 * Closes [drawerState] and then navigates to the provider-usage route.
 */
internal class ProviderUsageDrawerAction(
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
) : () -> Unit {

    override fun invoke() {
        closeDrawer(scope, drawerState)
        // SingleTopNavOptions only sets launchSingleTop, so the back stack is not popped.
        navController.navigate("provider-usage", SingleTopNavOptions)
    }
}
