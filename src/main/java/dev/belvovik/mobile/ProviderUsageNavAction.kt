package dev.belvovik.mobile

import androidx.navigation.NavHostController

/** Navigates to the Provider Usage screen with [ProviderUsageNavOptions]. */
internal class ProviderUsageNavAction(
    private val navController: NavHostController,
) : () -> Unit {

    /**
     * The earlier screens are kept, so Back returns to whichever screen navigated here.
     */
    override fun invoke() {
        navController.navigate("provider-usage", ProviderUsageNavOptions)
    }
}
