package dev.belvovik.mobile

import androidx.navigation.NavHostController

/** Navigates to the App Gallery top-level screen with [GalleryNavOptions]. */
internal class GalleryNavAction(
    private val navController: NavHostController,
) : () -> Unit {

    /**
     * Pops back to dashboard first, so Back from the Gallery returns to Dashboard.
     */
    override fun invoke() {
        navController.navigate("app-gallery", GalleryNavOptions)
    }
}
