/*
 * Wraps a sign-out callback as a no-argument function that closes the drawer before running it.
 */
package dev.belvovik.mobile

import androidx.compose.material3.DrawerState

import kotlinx.coroutines.CoroutineScope

/**
 * Closes [drawerState] and then invokes [onSignOut].
 */
internal class SignOutDrawerAction(
    private val onSignOut: () -> Unit,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
) : () -> Unit {

    override fun invoke() {
        closeDrawer(scope, drawerState)
        // Runs only after closeDrawer has returned.
        onSignOut()
    }
}
