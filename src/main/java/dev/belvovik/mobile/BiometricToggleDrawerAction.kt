/*
 * Wraps a biometric-toggle callback as a no-argument function that closes the drawer before
 * running it.
 */
package dev.belvovik.mobile

import androidx.compose.material3.DrawerState

import kotlinx.coroutines.CoroutineScope

/**
 * Closes [drawerState] and then invokes [onToggleBiometric].
 */
internal class BiometricToggleDrawerAction(
    private val onToggleBiometric: () -> Unit,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
) : () -> Unit {

    override fun invoke() {
        closeDrawer(scope, drawerState)
        // The callback runs only after closeDrawer has returned.
        onToggleBiometric()
    }
}
