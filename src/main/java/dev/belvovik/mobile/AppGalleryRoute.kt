/*
 * Builds the gallery destination: it gets an AppGalleryViewModel from a factory built from the API
 * client and the current context, then passes it to AppGalleryScreen with a drawer callback bound
 * to the shared scope and drawer state.
 */
package dev.belvovik.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import dev.belvovik.mobile.network.ApiClient
import dev.belvovik.mobile.ui.gallery.AppGalleryScreen
import dev.belvovik.mobile.ui.gallery.AppGalleryViewModel
import kotlinx.coroutines.CoroutineScope

internal class AppGalleryRoute(
    private val apiClient: ApiClient,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        val context = LocalContext.current
        // With no key given, the factory runs only when the current view model store has no
        // gallery view model yet.
        val model: AppGalleryViewModel =
            viewModel(
                factory = simpleFactory(AppGalleryViewModelInitializer(apiClient, context)),
            )
        AppGalleryScreen(
            viewModel = model,
            onOpenDrawer = GalleryOpenDrawerAction(scope, drawerState),
        )
    }
}
