/*
 * Checks the biometric opt-in dialog and the gate screen in a FragmentActivity, settling prompts
 * through Robolectric's ShadowBiometricPrompt. answer waits until the screen has shown a prompt,
 * completes it with success or an error, then lets the UI recompose before the test asserts. The
 * gate test walks from a failed automatic prompt through a cancelled retry to a successful one,
 * counting each callback.
 */
package dev.belvovik.mobile.ui.login

import android.hardware.biometrics.BiometricPrompt
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.fragment.app.FragmentActivity
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(AndroidJUnit4::class)
class BiometricGateScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<FragmentActivity>()

    private fun answer(settle: () -> Unit) {
        // With no timeout argument, the rule's default timeout applies.
        rule.waitUntil { ShadowBiometricPrompt.getCurrentPrompt() != null }
        settle()
        rule.waitForIdle()
    }

    @Test
    fun optInDialogButtonsReachTheirCallbacks() {
        val picked = mutableListOf<String>()
        // Each button appends its own tag, so the list records which callbacks ran and in what
        // order.
        rule.setContent { BiometricOptInDialog(onEnable = { picked += "enable" }, onSkip = { picked += "skip" }) }
        rule.onNodeWithText("Enable").performClick()
        rule.onNodeWithText("Not now").performClick()
        assertEquals(listOf("enable", "skip"), picked)
    }

    @Test
    fun gateShowsAFailureThenUnlocksOnRetryAndSignsOut() {
        var unlocked = 0
        var signedOut = 0
        rule.setContent { BiometricGateScreen(onUnlocked = { unlocked++ }, onSignOut = { signedOut++ }) }
        // The auto-prompt fails; a cancelled retry shows nothing; the next retry unlocks.
        answer { ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts") }
        // A lockout error's message must be shown on the gate.
        rule.onNodeWithText("Too many attempts").assertExists()
        rule.onNodeWithText("Try again").performClick()
        // A user cancel must clear the earlier error and show no message of its own, and must not
        // unlock.
        answer { ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled") }
        rule.onNodeWithText("Too many attempts").assertDoesNotExist()
        rule.onNodeWithText("Cancelled").assertDoesNotExist()
        assertEquals(0, unlocked)
        rule.onNodeWithText("Try again").performClick()
        answer { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
        // Only the successful prompt calls onUnlocked, exactly once.
        assertEquals(1, unlocked)
        rule.onNodeWithText("Sign out").performClick()
        assertEquals(1, signedOut)
    }
}
