// A plain stand-in of the Candelaria sign-in SDK: only the members the app calls.
package dev.candelaria.sdk.core

/** An OAuth error answer: [code] as the protocol names it (e.g. "access_denied"). */
class OAuthError(
    val code: String,
    val description: String? = null,
) : Exception(description ?: code)
