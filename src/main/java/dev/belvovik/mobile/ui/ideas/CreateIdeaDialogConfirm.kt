package dev.belvovik.mobile.ui.ideas

import androidx.compose.runtime.MutableState

/** Snapshots the dialog [MutableState] values into a create call. */
internal class CreateIdeaDialogConfirm(
    private val onCreate: (name: String, notes: String) -> Unit,
    private val nameState: MutableState<String>,
    private val notesState: MutableState<String>,
) : () -> Unit {

    /**
     * Reads both states when the button is clicked, so the latest typed text is submitted.
     */
    override fun invoke(): Unit = onCreate(nameState.value, notesState.value)
}
