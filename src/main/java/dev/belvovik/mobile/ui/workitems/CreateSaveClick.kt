/*
 * Builds a click handler that passes the fields held at click time to onSave.
 */
package dev.belvovik.mobile.ui.workitems

import androidx.compose.runtime.MutableState

internal fun CreateSaveClick(
    onSave: (WorkItemFields) -> Unit,
    fields: MutableState<WorkItemFields>,
) = { onSave(fields.value) }
