package dev.belvovik.mobile.ui.notes

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Label of the retry button on the notes screen. */
object ComposableSingletonsProjectNotesScreenKt {
	/**
	 * RowScope receiver lets it be passed as a button's content slot.
	 */
	internal val retryLabel: @Composable RowScope.() -> Unit = {
		Text("Retry")
	}
}
