/*
 * Only sets the shared stop-confirmation flag to true; ConfirmStopAndCancel clears the same flag
 * again.
 */
package dev.belvovik.mobile.ui.thread

import androidx.compose.runtime.MutableState

internal class ShowStopConfirm(
    private val confirmStop: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke(): Unit = run { confirmStop.value = true }
}
