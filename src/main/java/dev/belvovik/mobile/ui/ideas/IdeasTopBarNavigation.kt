package dev.belvovik.mobile.ui.ideas

import androidx.compose.runtime.Composable
import dev.belvovik.mobile.ui.common.MenuIconButton

/** Top-app-bar menu (drawer) icon button. */
private class IdeasTopBarNavigation(
    private val onOpenDrawer: () -> Unit,
) : @Composable () -> Unit {

    /**
     * Tapping only calls onOpenDrawer; the drawer state belongs to the caller.
     */
    @Composable
    override fun invoke(): Unit = MenuIconButton(onOpenDrawer)
}
