/*
 * Shared sort icon composable using the auto-mirrored Sort vector, which flips in right-to-left
 * layouts.
 */
package dev.belvovik.mobile.ui.common

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val sortIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.Sort,
        contentDescription = "Sort",
    )
}
