package dev.belvovik.mobile

import androidx.navigation.NavOptionsBuilder

/**
 * Shared `NavOptionsBuilder` config that only enables singleTop; it does not pop back to
 * `dashboard`.
 */
internal object SingleTopNavOptions : (NavOptionsBuilder) -> Unit {
    /**
     * A repeat navigation to the current top reuses that entry, but the screens below it stay.
     */
    override fun invoke(options: NavOptionsBuilder) {
        options.launchSingleTop = true
    }
}
