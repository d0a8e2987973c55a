package dev.belvovik.mobile.ui.ideas

import androidx.compose.runtime.MutableState

/** Mirrors the notes text field into [notesState]. */
internal class CreateIdeaNotesChange(
    private val notesState: MutableState<String>,
) : (String) -> Unit {

    override fun invoke(notes: String) {
        // Stores the raw text, an empty string included, with nothing trimmed.
        notesState.value = notes
    }
}
