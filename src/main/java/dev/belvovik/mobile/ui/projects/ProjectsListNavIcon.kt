package dev.belvovik.mobile.ui.projects

import androidx.compose.runtime.Composable
import dev.belvovik.mobile.ui.common.MenuIconButton

/** Navigation slot: menu button that opens the drawer. */
internal class ProjectsListNavIcon(private val onOpenDrawer: () -> Unit) {
    @Composable
    operator fun invoke() {
        // Only forwards the click; the caller's callback opens the drawer.
        MenuIconButton(onClick = onOpenDrawer)
    }
}
