package dev.belvovik.mobile.network

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * The server's notification stream (`/api/notifications/ws`), authenticated with the bearer
 * token. Callbacks run on OkHttp's thread; a failed handshake passes its HTTP status.
 */
class NotificationSocket(serverUrl: String, private val token: String) {
    private val url = serverUrl.trimEnd('/') + "/api/notifications/ws"
    private val client = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(30, TimeUnit.SECONDS)
        .build()
    private var current: WebSocket? = null

    fun connect(
        onOpen: () -> Unit,
        onEvent: (JSONObject) -> Unit,
        onClosed: (code: Int) -> Unit,
        onFailure: (Throwable, httpCode: Int?) -> Unit,
    ) {
        close()
        val request = Request.Builder().url(url).header("Authorization", "Bearer $token").build()
        current = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = onOpen()

            override fun onMessage(webSocket: WebSocket, text: String) {
                runCatching { JSONObject(text) }.getOrNull()?.let(onEvent)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                onClosed(code)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
                onFailure(t, response?.code)
        })
    }

    fun close() {
        current?.close(1000, null)
        current = null
    }
}
