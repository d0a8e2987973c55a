package dev.belvovik.mobile.ui.ideas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Confirm-button label that shows "Creating…" while [creating] is set. */
internal class CreateIdeaDialogButtonLabel(
    private val creating: Boolean,
) {

    @Composable
    operator fun invoke(scope: RowScope) {
        // Only the label text depends on creating; nothing else about the row changes here.
        Text(if (creating) "Creating…" else "Create")
    }
}
