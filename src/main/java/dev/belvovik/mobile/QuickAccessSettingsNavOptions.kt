/*
 * Navigation options for opening a target from the quick-access settings, passed as the builder
 * lambda of a navigate call.
 */
package dev.belvovik.mobile

import androidx.navigation.NavOptionsBuilder

internal object QuickAccessSettingsNavOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(opts: NavOptionsBuilder) {
        // This clears the screens above dashboard and avoids pushing a second copy of the target.
        opts.popUpTo("dashboard")
        opts.launchSingleTop = true
    }
}
