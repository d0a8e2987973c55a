/*
 * Creates a new observable Boolean Compose state that starts as false on every invocation.
 */
package dev.belvovik.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object QuickAccessOpenInitializer : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
