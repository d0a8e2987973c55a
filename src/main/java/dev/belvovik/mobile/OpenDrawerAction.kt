/*
 * Packages the drawer-opening step as a no-argument function that passes its stored scope and
 * state to openDrawer.
 */
package dev.belvovik.mobile

import androidx.compose.material3.DrawerState

import kotlinx.coroutines.CoroutineScope

/** Opens [drawerState] in [scope]. */
internal class OpenDrawerAction(
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
) : () -> Unit {
    override fun invoke() {
        openDrawer(scope, drawerState)
    }
}
