package dev.belvovik.mobile

import androidx.navigation.NavOptionsBuilder

/** Deep-navigation options for Provider Usage — no popUpTo, just singleTop. */
internal object ProviderUsageNavOptions : (NavOptionsBuilder) -> Unit {
    /**
     * Without popUpTo, the stack grows by one entry unless provider-usage is already on top.
     */
    override fun invoke(options: NavOptionsBuilder) {
        options.launchSingleTop = true
    }
}
