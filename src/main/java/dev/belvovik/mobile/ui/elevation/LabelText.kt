/*
 * Wraps a fixed string as a composable that draws it as Text.
 */
package dev.belvovik.mobile.ui.elevation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class LabelText(val label: String) {
    @Composable operator fun invoke() {
        Text(label)
    }
}
