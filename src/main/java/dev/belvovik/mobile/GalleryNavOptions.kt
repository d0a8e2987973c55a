package dev.belvovik.mobile

import androidx.navigation.NavOptionsBuilder

/** Deep-navigation options for Gallery — pops back to Dashboard with singleTop semantics. */
internal object GalleryNavOptions : (NavOptionsBuilder) -> Unit {
    /**
     * For dashboard > ideas, the result is dashboard > app-gallery, and a second tap adds nothing.
     */
    override fun invoke(options: NavOptionsBuilder) {
        options.popUpTo("dashboard")
        options.launchSingleTop = true
    }
}
