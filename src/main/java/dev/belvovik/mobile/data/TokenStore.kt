/*
 * Keeps the three sign-in strings and the biometric flag as separate keys in one private
 * preferences file. load succeeds only when all three credential strings are present. save writes
 * them in one edit. clear removes only those three, which leaves the biometric key for
 * hasBiometricChoice to find.
 */
package dev.belvovik.mobile.data

import android.content.Context

/**
 * Persists the signed-in server URL and API token, and the biometric unlock choice, in the
 * "auth" SharedPreferences file.
 */
class TokenStore(context: Context) {

    /**
     * The application context is used so the store never holds on to an Activity.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences("auth", Context.MODE_PRIVATE)

    /**
     * Each field is stored as its own plain string under the keys in the companion.
     */
    data class Credentials(
        val serverUrl: String,
        val token: String,
        val tokenId: String,
    )

    /**
     * Null until a sign-in has saved its credentials, and again after [clear].
     */
    fun load(): Credentials? {
        // Each ?: return null leaves the whole function. A file with only some keys, for example a
        // server URL but no token, therefore loads as null rather than as a partial value.
        return Credentials(
            serverUrl = prefs.getString(KEY_SERVER_URL, null) ?: return null,
            token = prefs.getString(KEY_TOKEN, null) ?: return null,
            tokenId = prefs.getString(KEY_TOKEN_ID, null) ?: return null,
        )
    }

    /**
     * All three strings go into one editor, so apply commits them together. apply updates memory
     * at once and writes to disk in the background, so a load right afterwards already sees the
     * new values.
     */
    fun save(value: Credentials) {
        prefs.edit()
            .putString(KEY_SERVER_URL, value.serverUrl)
            .putString(KEY_TOKEN, value.token)
            .putString(KEY_TOKEN_ID, value.tokenId)
            .apply()
    }

    /**
     * Drops the credentials only. The biometric choice stays, so a later sign-in on this device
     * is not asked again.
     */
    fun clear() {
        // This is one editor and one apply, so after the call load returns null, and the biometric
        // key is untouched.
        prefs.edit()
            .remove(KEY_SERVER_URL)
            .remove(KEY_TOKEN)
            .remove(KEY_TOKEN_ID)
            .apply()
    }

    /**
     * Setting the flag, either way, records that the user made the choice (see
     * [hasBiometricChoice]).
     */
    var biometricEnabled: Boolean
        get() = prefs.getBoolean(KEY_BIOMETRIC_ENABLED, false)
        set(value) {
            // The value is written even when it is false, which creates the key that
            // hasBiometricChoice checks for.
            prefs.edit().putBoolean(KEY_BIOMETRIC_ENABLED, value).apply()
        }

    /**
     * contains is used instead of the getter because "never asked" and "chose off" both read as
     * false through the getter.
     */
    fun hasBiometricChoice(): Boolean = prefs.contains(KEY_BIOMETRIC_ENABLED)

    /**
     * These strings are the keys on disk. Changing one drops the value users already saved under
     * it.
     */
    private companion object {
        const val KEY_SERVER_URL = "server_url"
        const val KEY_TOKEN = "token"
        const val KEY_TOKEN_ID = "token_id"
        const val KEY_BIOMETRIC_ENABLED = "biometric_enabled"
    }
}
