/*
 * Composable navigation icon for the top bar: a menu button that calls the supplied drawer-opening
 * callback when tapped.
 */
package dev.belvovik.mobile.ui.ideas

import androidx.compose.runtime.Composable
import dev.belvovik.mobile.ui.common.MenuIconButton

/** Top-app-bar menu (drawer) icon button. */
internal class IdeasTopBarNavigation(
    private val onOpenDrawer: () -> Unit,
) {

    @Composable
    operator fun invoke(): Unit = MenuIconButton(onOpenDrawer)
}
