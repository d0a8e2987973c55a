/*
 * Serves as the gallery screen's drawer callback; each call delegates to openDrawer with the
 * stored scope and drawer state.
 */
package dev.belvovik.mobile

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

internal class GalleryOpenDrawerAction(
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
) : () -> Unit {
    override fun invoke() {
        openDrawer(scope, drawerState)
    }
}
