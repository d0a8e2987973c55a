/*
 * Builds one ChangelogRoute for the given scope and drawer state and runs it for the back-stack
 * entry that hosts this destination. The entry cast fails outside a NavHost destination.
 */
package dev.belvovik.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import kotlinx.coroutines.CoroutineScope

/** The changelog destination: runs [ChangelogRoute] for this back-stack entry. */
@Composable
internal fun AnimatedContentScope.ChangelogContent(scope: CoroutineScope, drawerState: DrawerState) {
    // Because remember is keyed on both inputs, the route lives across recompositions until the
    // scope or drawer state changes.
    val route = remember(scope, drawerState) { ChangelogRoute(scope, drawerState) }
    // Inside a NavHost destination the view-model store owner is the destination's back-stack entry.
    with(route) { invoke(LocalViewModelStoreOwner.current as NavBackStackEntry) }
}
