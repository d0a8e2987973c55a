package dev.belvovik.mobile

import androidx.navigation.NavOptionsBuilder

/** Deep-navigation options for Projects — pops back to Dashboard with singleTop semantics. */
internal object ProjectsNavOptions : (NavOptionsBuilder) -> Unit {
    /**
     * For dashboard > workspaces > detail, the result is dashboard > projects.
     */
    override fun invoke(options: NavOptionsBuilder) {
        options.popUpTo("dashboard")
        options.launchSingleTop = true
    }
}
