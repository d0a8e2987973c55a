/*
 * Builds a text-change callback that writes each new value into the given brief state.
 */
package dev.belvovik.mobile.ui.workitems

import androidx.compose.runtime.MutableState

internal fun CreateBriefChanged(brief: MutableState<String>) =
    { value: String -> brief.value = value }
