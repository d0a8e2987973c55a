/*
 * Turns a field map into a JSON request body, and an OkHttp response into parsed JSON or an
 * ApiError. jsonOrThrow is the single path that reads and closes a response. bodyOrThrow narrows
 * its result to an object, and errorText picks the message when the status is not 2xx.
 */
package dev.belvovik.mobile.network

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

private val JSON = "application/json; charset=utf-8".toMediaType()

/** A JSON object body made of [fields]; null values are sent as JSON null. */
fun jsonBody(fields: Map<String, Any?> = emptyMap()): RequestBody {
    val json = JSONObject()
    // Kotlin nulls become JSONObject.NULL because put with a null value removes the key instead of
    // writing null.
    fields.forEach { (k, v) -> json.put(k, v ?: JSONObject.NULL) }
    return json.toString().toRequestBody(JSON)
}

/**
 * Reads and closes [response]: a 2xx body parses to a JSONObject or JSONArray (null when empty);
 * any other status throws [ApiError] with the server's error text.
 */
fun jsonOrThrow(response: Response): Any? = response.use {
    // The body is read in full before the status check, so an error response's text is still there
    // to build the message.
    val text = it.body?.string().orEmpty()
    if (!it.isSuccessful) throw ApiError(errorText(text, it), it.code)
    // nextValue returns a String, Number or Boolean for a bare scalar body and throws
    // JSONException on malformed text. Either way, response.use still closes the response.
    if (text.isBlank()) null else JSONTokener(text).nextValue()
}

/** As [jsonOrThrow], for endpoints that answer a JSON object. */
fun bodyOrThrow(response: Response): JSONObject = jsonOrThrow(response) as? JSONObject ?: JSONObject()

// The server puts its reason under "detail" (or "error"/"message"); a body without one gives the
// status line.
private fun errorText(text: String, response: Response): String {
    // A body that is not valid JSON leaves parsed as null.
    val parsed = runCatching { JSONTokener(text).nextValue() }.getOrNull()
    // The keys are tried in order, and a JSON null is skipped. Arrays are joined with their
    // strings still quoted: {"detail":["bad id","no name"]} gives "bad id", "no name" with the
    // quotes kept.
    val detail = when (parsed) {
        is JSONObject -> listOf("detail", "error", "message").firstNotNullOfOrNull { key ->
            parsed.opt(key)?.takeIf { it != JSONObject.NULL }?.let { if (it is JSONArray) it.join(", ") else it.toString() }
        }
        is String -> parsed
        else -> null
    }
    // Raw text is used only when it did not parse. A 500 with body {} has a parsed object but no
    // detail, so it falls through to the status message, or to "HTTP 500" when that message is
    // blank.
    return detail?.takeIf { it.isNotBlank() } ?: text.takeIf { it.isNotBlank() && parsed == null }
        ?: response.message.ifBlank { "HTTP ${response.code}" }
}
