/*
 * Builds a click handler that reads the brief when clicked and sends it to onDraft.
 */
package dev.belvovik.mobile.ui.workitems

import androidx.compose.runtime.MutableState

internal fun CreateDraftClick(
    onDraft: (String) -> Unit,
    brief: MutableState<String>,
) = { onDraft(brief.value) }
