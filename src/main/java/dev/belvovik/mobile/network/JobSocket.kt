/*
 * Keeps at most one live job socket in current and forwards its JSON text frames to the caller
 * through a main-thread Handler. connect closes any earlier socket before opening the new one.
 * Every listener callback is posted and re-checks current on the main thread, so only the latest
 * socket reaches the callbacks. The posted blocks write current on the main thread, and connect
 * and close write it on the caller's thread.
 */
package dev.belvovik.mobile.network

import android.os.Handler
import android.os.Looper
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Follows one job's turn over a WebSocket (`/api/jobs/{id}/ws`): the server replays the job's log,
 * then sends `log` and `status` events until the turn ends and it closes the socket. Callbacks run
 * on the main thread; connecting again drops the previous job's socket.
 */
class JobSocket(private val baseUrl: String, private val token: String) {
    /**
     * A read timeout of 0 turns the timeout off, so a job that stays quiet between events does not
     * drop the socket.
     */
    private val client = OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build()
    private val main = Handler(Looper.getMainLooper())
    private var current: WebSocket? = null

    fun connect(jobId: String, onEvent: (JSONObject) -> Unit, onClosed: () -> Unit, onError: (Throwable) -> Unit) {
        // Closing and clearing current first means the old socket's late events fail the identity
        // check in post.
        close()
        val request = Request.Builder().url("$baseUrl/api/jobs/$jobId/ws")
            .header("Authorization", "Bearer $token").build()
        current = client.newWebSocket(request, object : WebSocketListener() {
            // Events of a socket that was closed or replaced meanwhile are dropped.
            private fun post(webSocket: WebSocket, block: () -> Unit) {
                // The check runs when the posted block runs, not on OkHttp's thread, so it
                // compares against current as it is at delivery time.
                main.post { if (current === webSocket) block() }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // A frame that does not parse as a JSON object is dropped without any callback.
                val event = runCatching { JSONObject(text) }.getOrNull() ?: return
                post(webSocket) { onEvent(event) }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answering the server's close with code 1000 completes the closing handshake from
                // this side.
                webSocket.close(1000, null)
                post(webSocket) { current = null; onClosed() }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // A failure, such as a dropped connection or a rejected upgrade, clears current
                // and reports the throwable. onClosed is not called in that case.
                post(webSocket) { current = null; onError(t) }
            }
        })
    }

    fun close() {
        // Clearing current at once means events already posted for this socket are dropped, and
        // neither onClosed nor onError runs for it.
        current?.close(1000, null)
        current = null
    }
}
