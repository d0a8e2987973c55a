package dev.belvovik.mobile.ui.thread

import android.content.Context
import androidx.compose.runtime.compositionLocalOf
import coil.decode.SvgDecoder
import coil.request.ImageRequest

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
