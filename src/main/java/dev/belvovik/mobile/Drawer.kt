/*
 * Starts the drawer's open and close animations in the given scope and returns at once. It does
 * not wait for either animation to finish.
 */
package dev.belvovik.mobile

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// drawerState.open and close suspend while the drawer animates, so callbacks launch them in a
// scope instead of calling them directly.
internal fun openDrawer(scope: CoroutineScope, drawerState: DrawerState) {
    // The Job from launch is dropped, so a caller can neither wait for the animation nor cancel
    // it.
    scope.launch { drawerState.open() }
}

internal fun closeDrawer(scope: CoroutineScope, drawerState: DrawerState) {
    scope.launch { drawerState.close() }
}
