// A plain stand-in of the Candelaria sign-in SDK: only the members the app calls. It signs nobody
// in by itself: the sign-in activity its intent names is whatever answers it (a test).
package dev.candelaria.sdk.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult
import dev.candelaria.sdk.core.OAuthError

class CandelariaAuth(private val context: Context) {

    class TokenSet(val idToken: String?)

    class LoginResult(val tokenSet: TokenSet)

    /** The sign-in activity, resolved inside the app's own package. */
    fun createLoginIntent(): Intent =
        Intent("dev.candelaria.sdk.action.SIGN_IN").setPackage(context.packageName)

    /**
     * RESULT_OK carries the ID token in the "id_token" extra; a cancelled sign-in is
     * "access_denied"; any other result carries its "error" and "error_description" extras.
     */
    fun handleLoginResult(result: ActivityResult): LoginResult {
        val data = result.data
        return when (result.resultCode) {
            Activity.RESULT_OK -> LoginResult(TokenSet(data?.getStringExtra("id_token")))
            Activity.RESULT_CANCELED -> throw OAuthError("access_denied", "The sign-in was cancelled.")
            else -> throw OAuthError(
                data?.getStringExtra("error") ?: "server_error",
                data?.getStringExtra("error_description"),
            )
        }
    }
}
