/*
 * Runs a staged sign-in over HTTP: vaultChallenge and vaultSolve, then login, then loginMfa when
 * LoginResult.mfaRequired is true, then createToken, with candelariaStatus and
 * candelariaMobileToken as a separate path. Every call goes through clients that share one cookie
 * jar, so cookies kept from earlier responses ride along on later requests. The order of calls is
 * not checked here and is left to the caller. Each method moves its blocking execute() onto
 * Dispatchers.IO, passes the response to bodyOrThrow and reads fields from the JSONObject it
 * returns.
 */
package dev.belvovik.mobile.network

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * A cookie-based session against the server's `/api/auth` login flow
 * (vault keypad -> password -> optional MFA -> token minting).
 */
class LoginSession(baseUrl: String) {
    /**
     * All trailing slashes are removed because url() appends paths that start with "/". For
     * example, "base/" plus "/api/tokens" gives "base/api/tokens" rather than a double slash.
     */
    val baseUrl: String = baseUrl.trimEnd('/')

    /**
     * There is one client per LoginSession, so the cookie jar lives exactly as long as this
     * object, and a new session starts with an empty jar.
     */
    private val client =
        OkHttpClient.Builder()
            .cookieJar(InMemoryCookieJar())
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()

    // Shorter timeouts, used only by [candelariaStatus].
    private val statusClient =
        client.newBuilder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(4, TimeUnit.SECONDS)
            .build()

    /**
     * Holds the fields of the challenge response as read. Length is not checked against the image
     * here.
     */
    data class VaultChallenge(
        val challengeId: String,
        val length: Int,
        val imagePngBase64: String,
    )

    /**
     * Both flags fall back to false when the server omits them, so a bare success body means no
     * MFA and no forced password change.
     */
    data class LoginResult(val mfaRequired: Boolean, val mustChangePassword: Boolean)

    data class MintedToken(val id: String, val token: String)

    /**
     * Uses plain concatenation, and the path is neither encoded nor validated.
     */
    private fun url(path: String) = baseUrl + path

    suspend fun vaultChallenge(): VaultChallenge =
        withContext(Dispatchers.IO) {
            val request =
                Request.Builder()
                    .url(url("/api/auth/vault/challenge"))
                    .post(jsonBody())
                    .build()
            // getString and getInt throw JSONException when a field is missing or has the wrong
            // type, so a partial challenge response fails instead of yielding defaults.
            val json = bodyOrThrow(client.newCall(request).execute())
            VaultChallenge(
                challengeId = json.getString("challenge_id"),
                length = json.getInt("length"),
                imagePngBase64 = json.getString("image_png_base64"),
            )
        }

    suspend fun vaultSolve(challengeId: String, sequence: String) {
        withContext(Dispatchers.IO) {
            val request =
                Request.Builder()
                    .url(url("/api/auth/vault/solve"))
                    .post(jsonBody(mapOf("challenge_id" to challengeId, "sequence" to sequence)))
                    .build()
            // The parsed body is discarded. The call is made only for bodyOrThrow's outcome and
            // for the response's effect on the shared session.
            bodyOrThrow(client.newCall(request).execute())
        }
    }

    suspend fun login(password: String): LoginResult =
        withContext(Dispatchers.IO) {
            val request =
                Request.Builder()
                    .url(url("/api/auth/login"))
                    .post(jsonBody(mapOf("password" to password)))
                    .build()
            val json = bodyOrThrow(client.newCall(request).execute())
            LoginResult(
                mfaRequired = json.optBoolean("mfa_required", false),
                mustChangePassword = json.optBoolean("must_change_password", false),
            )
        }

    suspend fun loginMfa(code: String) {
        withContext(Dispatchers.IO) {
            val request =
                Request.Builder()
                    .url(url("/api/auth/login/mfa"))
                    .post(jsonBody(mapOf("code" to code)))
                    .build()
            // As with vaultSolve, only bodyOrThrow's outcome matters here, since no fields are
            // read.
            bodyOrThrow(client.newCall(request).execute())
        }
    }

    suspend fun createToken(profile: String): MintedToken =
        withContext(Dispatchers.IO) {
            val request =
                Request.Builder()
                    .url(url("/api/tokens"))
                    .post(jsonBody(mapOf("profile" to profile)))
                    .build()
            val json = bodyOrThrow(client.newCall(request).execute())
            // Both id and token are required, and a response lacking either throws JSONException.
            MintedToken(id = json.getString("id"), token = json.getString("token"))
        }

    data class CandelariaStatus(val configured: Boolean, val reachable: Boolean)

    /**
     * `GET /api/auth/candelaria/status` -- reports whether Candelaria
     * sign-in is configured (`configured`) and currently reachable
     * (`reachable`); missing fields count as false.
     */
    suspend fun candelariaStatus(): CandelariaStatus = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(url("/api/auth/candelaria/status"))
            .build()
        /**
         * Uses statusClient, which newBuilder derived from client, so it shares the same cookie
         * jar but gives up after 4 seconds instead of 10.
         */
        val response = statusClient.newCall(request).execute()
        val json = bodyOrThrow(response)
        CandelariaStatus(
            configured = json.optBoolean("configured", false),
            reachable = json.optBoolean("reachable", false),
        )
    }

    /**
     * `POST /api/auth/candelaria/mobile-token` -- exchanges an id token
     * for a minted token bound to the given `device_profile`.
     */
    suspend fun candelariaMobileToken(idToken: String, deviceProfile: String): MintedToken =
        withContext(Dispatchers.IO) {
            val request =
                Request.Builder()
                    .url(url("/api/auth/candelaria/mobile-token"))
                    .post(
                        jsonBody(
                            mapOf(
                                "id_token" to idToken,
                                "device_profile" to deviceProfile,
                            ),
                        ),
                    )
                    .build()
            // Uses the main client with its 10-second timeouts, not statusClient, and requires id
            // and token just as createToken does.
            val json = bodyOrThrow(client.newCall(request).execute())
            MintedToken(id = json.getString("id"), token = json.getString("token"))
        }
}
