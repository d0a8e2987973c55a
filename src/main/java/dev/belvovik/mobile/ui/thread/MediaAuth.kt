package dev.belvovik.mobile.ui.thread

import android.content.Context
import androidx.compose.runtime.compositionLocalOf
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Auth + URL policy for the thread's media (image/video/audio) fetches: which URLs get
 * the authorization header, and which `/api/` links are re-based onto the paired
 * [baseUrl].
 */
class MediaAuth(val baseUrl: String, val authorizationHeader: String) {

    /**
     * Canonical URL to fetch: root-relative paths get [baseUrl]; `/api/` links on our own,
     * public or private hosts are re-based onto [baseUrl].
     */
    fun resolve(url: String): String {
        // For example, "/api/x" becomes baseUrl + "/api/x".
        if (url.startsWith("/")) return baseUrl + url
        // Non-HTTP(S) or unparseable URLs pass through unchanged.
        val parsed = url.toHttpUrlOrNull() ?: return url
        if (!parsed.encodedPath.startsWith("/api/")) return url
        if (!isOwnHost(parsed.host)) return url
        // Scheme, host and port come from baseUrl. The encoded query is kept and any fragment is
        // dropped.
        val query = parsed.encodedQuery?.let { "?$it" } ?: ""
        return baseUrl + parsed.encodedPath + query
    }

    /**
     * Authorize a fetch only when its host is the paired [baseUrl]'s host or one of the
     * public hosts.
     */
    fun shouldAuthorize(url: String): Boolean {
        val host = url.toHttpUrlOrNull()?.host ?: return false
        // A private-IP /api/ link qualifies only once resolve has moved it onto baseUrl's host.
        return host == baseUrl.toHttpUrlOrNull()?.host || host in PUBLIC_HOSTS
    }

    private fun isOwnHost(host: String): Boolean =
        host == baseUrl.toHttpUrlOrNull()?.host ||
            host in PUBLIC_HOSTS ||
            PRIVATE_IPV4.matches(host)

    private companion object {
        /** Public origins re-based onto our pairing host. */
        val PUBLIC_HOSTS = setOf("api.mediahost.example", "mediahost.example")

        /** Private (RFC 1918) IPv4 hosts. */
        val PRIVATE_IPV4 = Regex("""(10\.\d+\.\d+\.\d+|192\.168\.\d+\.\d+|172\.(1[6-9]|2\d|3[01])\.\d+\.\d+)""")
    }
}

/** The [MediaAuth] available to composables; null when none is provided. */
val LocalMediaAuth = compositionLocalOf<MediaAuth?> { null }

/**
 * An [ImageRequest] for a chat image. The URL is resolved through [auth]
 * when it can be, and an `Authorization` header is added when [auth]
 * accepts the resolved URL. SVG content is decoded with [SvgDecoder].
 */
fun chatImageRequest(
    context: Context,
    url: String,
    auth: MediaAuth?,
): ImageRequest {
    // Falls back to the URL as given when auth is null or resolve yields nothing.
    val resolved = auth?.resolve(url) ?: url
    return ImageRequest
        .Builder(context)
        .data(resolved)
        .apply {
            // The check uses the resolved URL, so the header goes only where the request is
            // actually sent.
            if (auth != null && auth.shouldAuthorize(resolved)) {
                addHeader("Authorization", auth.authorizationHeader)
            }
        }.decoderFactory(SvgDecoder.Factory())
        .crossfade(true)
        .build()
}
