/*
 * Builds a click handler that passes the current fields, read at click time, to onSave.
 */
package dev.belvovik.mobile.ui.workitems

import androidx.compose.runtime.MutableState

internal fun EditSaveClick(
    onSave: (WorkItemFields) -> Unit,
    current: MutableState<WorkItemFields>,
) = { onSave(current.value) }
