/*
 * Pops the back stack down to dashboard, which stays in place, and avoids duplicating the top
 * destination.
 */
package dev.belvovik.mobile

import androidx.navigation.NavOptionsBuilder

internal object PopToDashboardOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(navigate: NavOptionsBuilder) {
        navigate.popUpTo("dashboard")
        navigate.launchSingleTop = true
    }
}
