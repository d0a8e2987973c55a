/*
 * Builds a change callback that stores each edited field set into the given state.
 */
package dev.belvovik.mobile.ui.workitems

import androidx.compose.runtime.MutableState

internal fun CreateFieldsChanged(fields: MutableState<WorkItemFields>) =
    { value: WorkItemFields -> fields.value = value }
