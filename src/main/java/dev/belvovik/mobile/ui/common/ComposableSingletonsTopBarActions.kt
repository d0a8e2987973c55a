/*
 * Shared top-bar action icons, each drawing a drawable resource through painterResource, with a
 * content description for accessibility services.
 */
package dev.belvovik.mobile.ui.common

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import dev.belvovik.mobile.R

internal val backIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(
            id = R.drawable.ic_arrow_left,
        ),
        contentDescription = "Back",
    )
}
/**
 * The description names the action rather than the icon's shape, so screen readers say what
 * tapping does.
 */
internal val menuIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(
            id = R.drawable.ic_menu,
        ),
        contentDescription = "Open menu",
    )
}
internal val refreshIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(
            id = R.drawable.ic_refresh,
        ),
        contentDescription = "Refresh",
    )
}
