/*
 * Turns the callback-based BiometricPrompt into a suspend call that ends in one of three results.
 * isAvailable checks the weak class so a caller can decide whether to prompt at all. authenticate
 * builds the prompt with callbacks on the main executor, shows it, and resumes the coroutine from
 * whichever final callback comes first. Cancelling that coroutine closes the prompt.
 */
package dev.belvovik.mobile.auth

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Fingerprint or face checks through androidx.biometric, at the weak biometric class.
 */
object BiometricAuthenticator {

    /**
     * The outcomes of one authenticate call: exactly one of these is returned.
     */
    sealed class Result {
        data object Success : Result()

        /** The user, or the system, dismissed the prompt. */
        data object Cancelled : Result()

        /**
         * Any error code other than the three dismissal codes ends here, holding the text the
         * system supplied for that error.
         */
        data class Failed(val message: String) : Result()
    }

    /** True when a biometric is enrolled and usable on this device. */
    fun isAvailable(context: Context): Boolean =
        BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) ==
            BiometricManager.BIOMETRIC_SUCCESS

    /**
     * Shows the system prompt and suspends until it ends. A rejected finger or face keeps the
     * prompt open, so only the final outcome is returned. Cancelling the caller closes the prompt.
     */
    suspend fun authenticate(activity: FragmentActivity, title: String, subtitle: String): Result =
        suspendCancellableCoroutine { cont ->
            val prompt = BiometricPrompt(
                activity,
                ContextCompat.getMainExecutor(activity),
                object : BiometricPrompt.AuthenticationCallback() {
                    // The isActive check turns a callback that arrives after cancellation or an
                    // earlier resume into a no-op.
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        if (cont.isActive) cont.resume(Result.Success)
                    }

                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        // Only these three codes count as a dismissal. ERROR_NEGATIVE_BUTTON is a
                        // tap on the "Cancel" button set below.
                        val result = when (errorCode) {
                            BiometricPrompt.ERROR_USER_CANCELED,
                            BiometricPrompt.ERROR_NEGATIVE_BUTTON,
                            BiometricPrompt.ERROR_CANCELED,
                            -> Result.Cancelled
                            else -> Result.Failed(errString.toString())
                        }
                        if (cont.isActive) cont.resume(result)
                    }
                },
            )
            // When device credentials are not allowed, PromptInfo requires a negative button text,
            // so build fails without setNegativeButtonText.
            prompt.authenticate(
                BiometricPrompt.PromptInfo.Builder()
                    .setTitle(title)
                    .setSubtitle(subtitle)
                    .setNegativeButtonText("Cancel")
                    .build(),
            )
            // This is registered after the prompt is shown. If the caller is cancelled while the
            // prompt is up, the prompt is dismissed, and any error callback that follows finds the
            // continuation inactive and is ignored.
            cont.invokeOnCancellation { prompt.cancelAuthentication() }
        }
}
