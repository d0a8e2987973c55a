/*
 * Exercises the network layer directly against a StubServer on its default seed. It covers
 * LoginSession's sign-in steps in order (vault challenge and solve, password, MFA, token),
 * ApiClient's failure codes, an upload and download round trip, and job events over the job
 * socket. Seed values are read from the server's live store.
 */
package dev.belvovik.mobile.network

import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.belvovik.stub.StubServer
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** ApiClient, LoginSession and JobSocket against the stand-in server. */
@RunWith(AndroidJUnit4::class)
class NetworkTest {
    private val server = StubServer(StubServer.defaultSeed()).apply { start() }
    private val seed = server.store

    @After
    fun stop() = server.shutdown()

    /**
     * Returns the ApiError the call throws. A call that returns fails the test, since fail's
     * AssertionError isn't caught here.
     */
    private suspend fun apiError(call: suspend () -> Any?): ApiError =
        try { call(); fail("no ApiError"); throw IllegalStateException() } catch (e: ApiError) { e }

    /**
     * A session past the vault step, ready for a password.
     */
    private suspend fun solvedSession() = LoginSession(server.url).apply {
        vaultSolve(vaultChallenge().challengeId, seed.getString("vault_digits"))
    }

    @Test
    fun signsInWithVaultPasswordAndMfaThenCallsWithTheToken() = runBlocking {
        val session = LoginSession(server.url)
        val challenge = session.vaultChallenge()
        assertEquals(seed.getString("vault_digits").length, challenge.length)
        session.vaultSolve(challenge.challengeId, seed.getString("vault_digits"))
        assertTrue(session.login(seed.getString("password")).mfaRequired)
        session.loginMfa(seed.getString("mfa_code"))
        val token = session.createToken("phone")

        assertEquals("Harbor", ApiClient(server.url, token.token).listProjects().getJSONObject(0).getString("name"))
        // A token the server doesn't know is answered 401.
        assertEquals(401, apiError { ApiClient(server.url, "not-a-token").listProjects() }.statusCode)
    }

    @Test
    fun wrongPasswordGivesTheServersReasonThenLocks() = runBlocking {
        val session = solvedSession()
        // 0..lock_after makes lock_after + 1 attempts, for example 4 when lock_after is 3. The
        // first must be 401 with the server's reason, the last 423, and after that even the right
        // password is refused with 423.
        val errors = (0..seed.getInt("lock_after")).map { apiError { session.login("wrong") } }
        assertEquals(401, errors.first().statusCode)
        assertEquals("invalid password", errors.first().message)
        assertEquals(423, errors.last().statusCode)
        assertEquals(423, apiError { session.login(seed.getString("password")) }.statusCode)
    }

    @Test
    fun uploadedBytesDownloadAgain() = runBlocking {
        val api = ApiClient(server.url, "seed-token")
        // 200,000 bytes holding i mod 251, so byte 251 is 0 again and a shifted or dropped chunk
        // changes the content.
        val bytes = ByteArray(200_000) { (it % 251).toByte() }
        val upload = api.uploadProjectFile("p1", "photo.raw", "application/octet-stream", bytes.size.toLong()) { bytes.inputStream() }
        val out = ByteArrayOutputStream()
        api.download("/api/uploads/${upload.getString("id")}/download", out)
        assertArrayEquals(bytes, out.toByteArray())
    }

    @Test
    fun jobLogArrivesOverTheJobSocket() {
        val api = ApiClient(server.url, "seed-token")
        val job = runBlocking { api.sendJob("w3", "hello there") }
        val events = mutableListOf<JSONObject>()
        var closed = false
        var error: Throwable? = null
        // The callbacks take each event, a normal close, and a failure.
        api.jobSocket().connect(job.getString("id"), { events += it }, { closed = true }, { error = it })
        val deadline = System.currentTimeMillis() + 10_000
        // Waits up to 10 seconds for a close or a failure, idling the main looper every 20 ms so
        // callbacks queued there run.
        while (!closed && error == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertNull(error)
        assertTrue(closed)
        assertTrue(events.any { it.getString("type") == "log" && "hello there" in it.getString("text") })
        // The last event must carry status done.
        assertEquals("done", events.last().getString("status"))
    }
}
