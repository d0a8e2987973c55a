/*
 * Creates a new observable Compose state that starts on the AGENT approvals tab each time it is
 * invoked.
 */
package dev.belvovik.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import dev.belvovik.mobile.ui.elevation.ApprovalsTab

internal object ApprovalsTabInitializer : () -> MutableState<ApprovalsTab> {
    override fun invoke(): MutableState<ApprovalsTab> = mutableStateOf(ApprovalsTab.AGENT)
}
