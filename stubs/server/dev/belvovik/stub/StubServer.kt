// A stand-in of the Belvovik server for tests and local runs (not the real server): it plays the
// endpoints of shared/API.md that the app calls, and the job and notification sockets, on
// 127.0.0.1, from an in-memory store loaded from stubs/server/seed.json; every write changes it.
//
// Tests: `val server = StubServer(StubServer.defaultSeed()).apply { start() }` (a free port), then
// `ApiClient(server.url, "seed-token")` (a seeded token) or a sign-in through LoginSession, and
// `server.shutdown()` after. The seed may be edited before start(); `server.store` is that same
// object, live (read it inside `synchronized(server.store)` while requests run). `jobDelayMs`
// paces new jobs; a prompt with "keep running" stays running until cancelled; seeded live jobs stay
// as they are. `addExternalApproval(...)` adds an approval and tells the notification sockets.
// Areas: StubAuth (sign-in), StubProjects (projects, workspaces, jobs, uploads), StubWork (work
// items, milestones, notes, ideas), StubApprovals, StubSystem (dashboard, usage, apps, restart, sudo).
// Local runs: mvn -q -B test-compile exec:java@stub-server -Dexec.args="8080 [seed.json]".
package dev.belvovik.stub

import java.io.File
import java.net.InetAddress
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.Executors
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/** A failed request: the answer is `{"detail": detail}` with [status]. */
internal class HttpError(val status: Int, val detail: String) : Exception(detail)

/** One request as a handler sees it: the path's `{}` parts in [params], the query and the JSON body. */
internal class Call(val request: RecordedRequest, val params: List<String>) {
    val body: JSONObject by lazy {
        request.body.clone().readUtf8().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
    }

    /** A Set-Cookie header the answer carries (a new sign-in session). */
    var setCookie: String? = null

    fun query(name: String): String? = request.requestUrl?.queryParameter(name)
}

private class Route(val method: String, val segments: List<String>, val handler: Call.() -> Any)

/**
 * The stand-in server. [store] is the seed itself, changed in place by every write (lock on it to
 * read it while the server runs); seed strings such as "now-2h" or "today-3d" become times at load.
 */
class StubServer(seed: JSONObject) {
    val store: JSONObject = seed.also { resolveTimes(it) }

    /** The pause between a new job's steps (queued → running → message → done), in ms. */
    var jobDelayMs: Long = 300

    private val server = MockWebServer()
    private val routes = mutableListOf<Route>()
    internal val scheduler = Executors.newSingleThreadScheduledExecutor { Thread(it, "stub-jobs").apply { isDaemon = true } }
    internal val sessions = HashMap<String, Session>()
    internal val jobSockets = HashMap<String, MutableList<WebSocket>>()
    internal val notificationSockets = mutableListOf<WebSocket>()

    val url: String get() = "http://127.0.0.1:${server.port}"

    init {
        authRoutes()
        projectRoutes()
        workRoutes()
        approvalRoutes()
        systemRoutes()
    }

    fun start(port: Int = 0) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    fun shutdown() {
        scheduler.shutdownNow()
        synchronized(store) {
            (jobSockets.values.flatten() + notificationSockets).forEach { it.close(1001, "shutdown") }
        }
        server.shutdown()
    }

    /** Adds a handler for [method] on [path], where each `{}` matches one path segment. */
    internal fun route(method: String, path: String, handler: Call.() -> Any) {
        routes += Route(method, path.trim('/').split('/'), handler)
    }

    private fun handle(request: RecordedRequest): MockResponse = synchronized(store) {
        val path = request.requestUrl!!.encodedPath
        val segments = path.trim('/').split('/')
        val head = request.method == "HEAD"
        try {
            val open = path.startsWith("/api/auth/") || path == "/api/tokens"
            if (path.startsWith("/api/") && !open && bearerToken(request) == null) fail(401, "not authenticated")
            val method = if (head) "GET" else request.method
            val route = routes.firstOrNull { r ->
                r.method == method && r.segments.size == segments.size &&
                    r.segments.indices.all { r.segments[it] == "{}" || r.segments[it] == segments[it] }
            } ?: fail(404, "not found")
            val call = Call(request, segments.filterIndexed { i, _ -> route.segments[i] == "{}" })
            val answer = when (val result = route.handler(call)) {
                is MockResponse -> result
                else -> json(result)
            }
            call.setCookie?.let { answer.addHeader("Set-Cookie", it) }
            if (head) MockResponse() else answer
        } catch (e: Exception) {
            // A store value a handler cannot read (e.g. a list set to null) answers 500.
            val status = (e as? HttpError)?.status ?: 500
            if (head) MockResponse().setResponseCode(status)
            else json(JSONObject().put("detail", e.message)).setResponseCode(status)
        }
    }

    private fun bearerToken(request: RecordedRequest): String? {
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ") ?: return null
        return token.takeIf { objects("tokens").any { it.optString("token") == token } }
    }

    // ---- store helpers for the handlers ----

    internal fun json(value: Any): MockResponse =
        MockResponse().setHeader("Content-Type", "application/json").setBody(value.toString())

    internal fun fail(status: Int, detail: String): Nothing = throw HttpError(status, detail)

    internal fun list(key: String): JSONArray = store.getJSONArray(key)

    internal fun objects(key: String): List<JSONObject> = list(key).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    internal fun ofProject(key: String, projectId: String) = JSONArray(objects(key).filter { it.optString("project_id") == projectId })

    internal fun find(key: String, id: String): JSONObject =
        objects(key).firstOrNull { it.optString("id") == id } ?: fail(404, "${key.removeSuffix("s").replace('_', ' ')} not found")

    internal fun findOrNull(key: String, id: String): JSONObject? = objects(key).firstOrNull { it.optString("id") == id }

    internal fun add(key: String, item: JSONObject): JSONObject = item.also { list(key).put(it) }

    internal fun remove(key: String, id: String) {
        val index = objects(key).indexOfFirst { it.optString("id") == id }
        if (index < 0) find(key, id)
        list(key).remove(index)
    }

    internal fun newId(prefix: String) = prefix + UUID.randomUUID().toString().take(8)

    internal fun now(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

    /** Sends [event] to every open notification socket. */
    internal fun broadcast(event: JSONObject) = notificationSockets.forEach { it.send(event.toString()) }

    /** Upgrades to a WebSocket: [open] greets it under the store's lock and, when it answers true, it stays in [sockets] until it closes. */
    internal fun socket(sockets: MutableList<WebSocket>, open: (WebSocket) -> Boolean): MockResponse =
        MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                synchronized(store) { if (open(webSocket)) sockets += webSocket }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                synchronized(store) { sockets -= webSocket }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                synchronized(store) { sockets -= webSocket }
            }
        })

    companion object {
        /** The seed the README's run uses: stubs/server/seed.json under the working directory. */
        fun defaultSeed(): JSONObject = JSONObject(File("stubs/server/seed.json").readText())
    }
}

/** A copy of this object (the store's objects stay the server's own). */
internal fun JSONObject.copy() = JSONObject(toString())

/** The string under [key], or null when it is missing or JSON null. */
internal fun JSONObject.text(key: String): String? = if (isNull(key)) null else optString(key)

/** Copies the [keys] that [from] holds (not as JSON null) into this object. */
internal fun JSONObject.update(from: JSONObject, vararg keys: String): JSONObject =
    apply { keys.filter { !from.isNull(it) }.forEach { put(it, from.get(it)) } }

private val RELATIVE_TIME = Regex("""(now|today)(?:([+-]\d+)([smhd]))?""")

// "now-90m" → an ISO instant 90 minutes ago; "today-2d" → the date two days ago.
private fun relativeTime(value: String): String? {
    val m = RELATIVE_TIME.matchEntire(value) ?: return null
    val seconds = (m.groupValues[2].ifEmpty { "0" }.toLong()) *
        (mapOf("s" to 1L, "m" to 60L, "h" to 3600L, "d" to 86400L)[m.groupValues[3]] ?: 0L)
    val at = Instant.now().truncatedTo(ChronoUnit.SECONDS).plusSeconds(seconds)
    return if (m.groupValues[1] == "today") at.atZone(ZoneId.systemDefault()).toLocalDate().toString() else at.toString()
}

private fun resolveTimes(node: Any?) {
    when (node) {
        is JSONObject -> node.keys().asSequence().toList().forEach { k ->
            val v = node.get(k)
            if (v is String) relativeTime(v)?.let { node.put(k, it) } else resolveTimes(v)
        }
        is JSONArray -> for (i in 0 until node.length()) {
            val v = node.get(i)
            if (v is String) relativeTime(v)?.let { node.put(i, it) } else resolveTimes(v)
        }
    }
}

/** Starts the stand-in server: `main(port, seedPath?)`. */
fun main(args: Array<String>) {
    val seed = args.getOrNull(1)?.let { JSONObject(File(it).readText()) } ?: StubServer.defaultSeed()
    val server = StubServer(seed)
    server.start(args.getOrNull(0)?.toInt() ?: 8080)
    println("Belvovik stand-in server on ${server.url} (password \"${seed.optString("password")}\", vault digits ${seed.optString("vault_digits")}, MFA code ${seed.optString("mfa_code")})")
    Thread.currentThread().join()
}
