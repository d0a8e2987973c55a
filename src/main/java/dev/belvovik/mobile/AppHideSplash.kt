/*
 * Hides the splash screen by setting the shared showSplash state to false.
 */
package dev.belvovik.mobile

import androidx.compose.runtime.MutableState

internal class AppHideSplash(
    private val showSplash: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSplash.value = false
    }
}
