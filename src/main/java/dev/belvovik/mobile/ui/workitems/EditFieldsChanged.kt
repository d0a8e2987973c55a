/*
 * Builds a change callback that stores each edited field set into the current state.
 */
package dev.belvovik.mobile.ui.workitems

import androidx.compose.runtime.MutableState

internal fun EditFieldsChanged(current: MutableState<WorkItemFields>) =
    { value: WorkItemFields -> current.value = value }
