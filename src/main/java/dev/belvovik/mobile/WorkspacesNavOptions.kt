package dev.belvovik.mobile

import androidx.navigation.NavOptionsBuilder

/** Deep-navigation options for Workspaces — pops back to Dashboard with singleTop semantics. */
internal object WorkspacesNavOptions : (NavOptionsBuilder) -> Unit {
    /**
     * For dashboard > projects > detail, the result is dashboard > workspaces, and dashboard
     * itself is kept.
     */
    override fun invoke(options: NavOptionsBuilder) {
        options.popUpTo("dashboard")
        options.launchSingleTop = true
    }
}
