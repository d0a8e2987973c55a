package dev.belvovik.mobile

import androidx.navigation.NavOptionsBuilder

/** Deep-navigation options for Approvals — pops back to Dashboard with singleTop semantics. */
internal object ElevationNavOptions : (NavOptionsBuilder) -> Unit {
    /**
     * Not inclusive, so dashboard stays underneath, and a repeat tap adds no duplicate.
     */
    override fun invoke(options: NavOptionsBuilder) {
        options.popUpTo("dashboard")
        options.launchSingleTop = true
    }
}
