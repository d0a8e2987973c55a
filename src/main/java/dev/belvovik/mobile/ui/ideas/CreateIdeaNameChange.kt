package dev.belvovik.mobile.ui.ideas

import androidx.compose.runtime.MutableState

/** Mirrors the idea-name text field into [nameState]. */
internal class CreateIdeaNameChange(
    private val nameState: MutableState<String>,
) : (String) -> Unit {

    override fun invoke(name: String) {
        // Stores every keystroke as given, with no trimming or validation.
        nameState.value = name
    }
}
