// A stand-in of the Belvovik server for tests and local runs (not the real server): sign-in —
// vault keypad, password, MFA and token minting, and the Candelaria sign-in calls.
package dev.belvovik.stub

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO
import kotlin.random.Random
import org.json.JSONObject

/** One sign-in's progress, kept under its `sid` cookie. */
internal class Session {
    var challengeId = ""
    var digits = ""
    var solved = false
    var mfaPending = false
    var signedIn = false
}

internal fun StubServer.authRoutes() {
    route("POST", "/api/auth/vault/challenge") {
        val session = session(this)
        session.digits = store.optString("vault_digits").ifEmpty { (1..6).joinToString("") { Random.nextInt(10).toString() } }
        session.challengeId = newId("c")
        session.solved = false
        JSONObject().put("challenge_id", session.challengeId).put("length", session.digits.length)
            .put("image_png_base64", digitsPng(session.digits))
    }
    route("POST", "/api/auth/vault/solve") {
        val session = session(this)
        if (body.optString("challenge_id") != session.challengeId || body.optString("sequence") != session.digits) {
            fail(401, "wrong sequence")
        }
        session.solved = true
        JSONObject()
    }
    route("POST", "/api/auth/login") {
        val session = session(this)
        if (!session.solved) fail(401, "solve the vault first")
        val failures = store.optInt("failed_logins")
        if (failures >= store.optInt("lock_after", 5)) fail(423, "account locked")
        if (body.optString("password") != store.getString("password")) {
            store.put("failed_logins", failures + 1)
            fail(401, "invalid password")
        }
        store.put("failed_logins", 0)
        session.mfaPending = store.optBoolean("mfa_required")
        session.signedIn = !session.mfaPending
        JSONObject().put("mfa_required", session.mfaPending).put("must_change_password", false)
    }
    route("POST", "/api/auth/login/mfa") {
        val session = session(this)
        if (!session.mfaPending) fail(401, "no login pending")
        if (body.optString("code") != store.getString("mfa_code")) fail(401, "invalid code")
        session.mfaPending = false
        session.signedIn = true
        JSONObject()
    }
    route("POST", "/api/tokens") {
        if (!session(this).signedIn) fail(401, "not authenticated")
        mint(body.optString("profile"))
    }
    route("GET", "/api/auth/candelaria/status") {
        store.getJSONObject("candelaria").copy().apply { remove("id_tokens") }
    }
    route("POST", "/api/auth/candelaria/mobile-token") {
        val candelaria = store.getJSONObject("candelaria")
        val known = candelaria.getJSONArray("id_tokens").let { a -> (0 until a.length()).map { a.getString(it) } }
        if (!candelaria.optBoolean("configured") || body.optString("id_token") !in known) fail(401, "invalid id token")
        mint(body.optString("device_profile"))
    }
}

private fun StubServer.session(call: Call): Session {
    val sid = call.request.getHeader("Cookie")?.split(';')?.map { it.trim() }
        ?.firstOrNull { it.startsWith("sid=") }?.removePrefix("sid=")
    sessions[sid]?.let { return it }
    val id = newId("s")
    call.setCookie = "sid=$id; Path=/; HttpOnly"
    return Session().also { sessions[id] = it }
}

private fun StubServer.mint(profile: String): JSONObject {
    val token = add("tokens", JSONObject().put("id", newId("t")).put("token", UUID.randomUUID().toString()).put("profile", profile))
    return JSONObject().put("id", token.getString("id")).put("token", token.getString("token"))
}

// Seven-segment digits drawn with rectangles (no fonts): a top, b top right, c bottom right,
// d bottom, e bottom left, f top left, g middle; x, y, width, height in a 40×70 cell.
private val SEGMENTS = listOf(
    intArrayOf(8, 0, 24, 8), intArrayOf(32, 8, 8, 27), intArrayOf(32, 35, 8, 27), intArrayOf(8, 62, 24, 8),
    intArrayOf(0, 35, 8, 27), intArrayOf(0, 8, 8, 27), intArrayOf(8, 31, 24, 8),
)
private val DIGIT_SEGMENTS = listOf("abcdef", "bc", "abdeg", "abcdg", "bcfg", "acdfg", "acdefg", "abc", "abcdefg", "abcdfg")

/** A PNG that shows [digits], base64-encoded. */
internal fun digitsPng(digits: String): String {
    System.setProperty("java.awt.headless", "true")
    val image = BufferedImage(20 + digits.length * 56, 100, BufferedImage.TYPE_INT_RGB)
    val g = image.createGraphics()
    g.color = Color.WHITE
    g.fillRect(0, 0, image.width, image.height)
    g.color = Color(0x1E, 0x23, 0x3A)
    digits.forEachIndexed { i, digit ->
        DIGIT_SEGMENTS[digit - '0'].forEach { s ->
            val r = SEGMENTS[s - 'a']
            g.fillRect(20 + i * 56 + r[0], 15 + r[1], r[2], r[3])
        }
    }
    g.dispose()
    val out = ByteArrayOutputStream()
    ImageIO.write(image, "png", out)
    return Base64.getEncoder().encodeToString(out.toByteArray())
}
