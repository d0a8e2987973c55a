package dev.belvovik.mobile

import androidx.navigation.NavOptionsBuilder

internal object BelvovikNavHostNavOptions2 : (NavOptionsBuilder) -> Unit {
    override fun invoke(opts: NavOptionsBuilder) {
        // This uses the same options as the other variants, returning to dashboard without
        // stacking duplicates.
        opts.popUpTo("dashboard")
        opts.launchSingleTop = true
    }
}
