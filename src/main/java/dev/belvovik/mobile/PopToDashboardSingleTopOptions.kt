/*
 * Same options as PopToDashboardOptions, but visible only in this file: pop to dashboard with
 * single-top launch.
 */
package dev.belvovik.mobile

import androidx.navigation.NavOptionsBuilder

private object PopToDashboardSingleTopOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(navigate: NavOptionsBuilder) {
        navigate.popUpTo("dashboard")
        navigate.launchSingleTop = true
    }
}
