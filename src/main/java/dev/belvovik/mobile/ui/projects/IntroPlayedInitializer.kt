/*
 * Each invocation returns a new mutable Boolean state starting at false.
 */
package dev.belvovik.mobile.ui.projects

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object IntroPlayedInitializer : () -> MutableState<Boolean> {
    override fun invoke() = mutableStateOf(false)
}
