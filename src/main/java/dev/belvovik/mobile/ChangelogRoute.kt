/*
 * Builds the changelog destination: it gets a ChangelogViewModel from a factory that uses the
 * current context, then renders ChangelogScreen with a drawer callback over the shared scope and
 * drawer state.
 */
package dev.belvovik.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import dev.belvovik.mobile.ui.changelog.ChangelogScreen
import dev.belvovik.mobile.ui.changelog.ChangelogViewModel
import kotlinx.coroutines.CoroutineScope

internal class ChangelogRoute(
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        val context = LocalContext.current
        // No key is given, so the view model store reuses one changelog model instead of calling
        // the factory again.
        val model: ChangelogViewModel =
            viewModel(
                factory = simpleFactory(ChangelogViewModelInitializer(context)),
            )
        ChangelogScreen(
            viewModel = model,
            onOpenDrawer = ChangelogOpenDrawerAction(scope, drawerState),
        )
    }
}
