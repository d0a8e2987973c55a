/*
 * Marks the app unlocked by setting the shared biometricUnlocked state to true.
 */
package dev.belvovik.mobile

import androidx.compose.runtime.MutableState

internal class AppUnlockBiometric(
    private val biometricUnlocked: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        biometricUnlocked.value = true
    }
}
