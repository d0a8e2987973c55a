/*
 * Holds the same pop-to-dashboard, single-top options that the tap option objects in this package
 * set.
 */
package dev.belvovik.mobile

import androidx.navigation.NavOptionsBuilder

/** Options for the drawer's top-level screens: pops back to Dashboard with singleTop semantics. */
internal object TopLevelNavOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(options: NavOptionsBuilder) {
        // popUpTo without inclusive keeps the dashboard entry itself and removes only the entries
        // above it.
        options.popUpTo("dashboard")
        options.launchSingleTop = true
    }
}
