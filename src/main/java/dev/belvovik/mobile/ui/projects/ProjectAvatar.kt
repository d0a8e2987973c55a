/*
 * Draws a square, round-cornered project avatar in one of two modes. If the icon value carries a
 * sprite step, it shows a pre-rendered Picture on a faint tinted, ringed background. Otherwise it
 * shows initials and, when a URL is given, loads an SVG-capable image request with an
 * Authorization header on top. The imageLoaded state, set by the image's success callback, hides
 * the initials and changes the background once the image arrives.
 */
package dev.belvovik.mobile.ui.projects

import android.graphics.Picture
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.decode.SvgDecoder
import coil.request.ImageRequest

/**
 * Border color used only around sprite glyphs; URL and initials avatars get no border.
 */
private val SpriteRing = Color(0x598BA68C)

/**
 * Project icon: `sprite:<step>` renders the sprite glyph (tinted with the theme's
 * primary color), anything else loads the icon URL over an initials fallback.
 */
@Composable
fun ProjectAvatar(
    name: String,
    icon: String,
    iconUrl: String?,
    authorizationHeader: String,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val colors = MaterialTheme.colorScheme
    // Corner radius scales with size, so the default 40.dp gives 10.8.dp corners.
    val shape = RoundedCornerShape(size * 0.27f)
    // The glyph fills 62% of the box, so a 40.dp avatar draws a 24.8.dp glyph with the rest as
    // padding.
    val glyphSize = size * 0.62f

    // "sprite:rocket" yields step "rocket"; any icon without the prefix yields null, which sends
    // rendering to the URL and initials branch.
    val step = icon.takeIf { it.startsWith("sprite:") }?.removePrefix("sprite:")
    // Keyed on the rounded pixel size rather than the Dp value, so a density change re-renders the
    // Picture at the new resolution.
    val glyph = remember(step, colors.primary, with(density) { glyphSize.roundToPx() }) {
        step?.let {
            ProjectIconSprite.render(
                context = context,
                name = it,
                color = colors.primary,
                sizePx = with(density) { glyphSize.roundToPx() },
            )
        }
    }
    // false until the icon URL loads; drives the initials fallback underneath the image.
    var imageLoaded by remember(iconUrl) { mutableStateOf(false) }

    Box(
        modifier = modifier
            .size(size)
            .clip(shape)
            .background(
                if (glyph != null) {
                    // Behind a glyph the container color is kept faint at 22% alpha.
                    colors.primaryContainer.copy(alpha = 0.22f)
                } else if (imageLoaded) {
                    // Once the image has loaded, a neutral surface shows behind any transparent
                    // parts of it.
                    colors.surfaceVariant
                } else {
                    colors.primaryContainer
                },
            )
            .then(
                if (glyph != null) Modifier.border(1.dp, SpriteRing, shape) else Modifier,
            ),
        contentAlignment = Alignment.Center,
    ) {
        when {
            // Draws the recorded Picture straight onto the platform canvas, sized to glyphSize and
            // centered by the Box.
            glyph != null -> Canvas(modifier = Modifier.size(glyphSize)) {
                drawContext.canvas.nativeCanvas.drawPicture(glyph)
            }
            else -> {
                // Box stacks children in order, so the initials sit under the image and stay
                // visible while it loads or if it fails.
                if (!imageLoaded) {
                    Text(
                        text = projectInitials(name),
                        color = Color.White,
                        fontSize = with(density) { (size * 0.38f).toSp() },
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                }
                // With a null URL only the initials are shown and imageLoaded stays false.
                if (iconUrl != null) {
                    // Cached per URL and header, so recompositions reuse the same request instead
                    // of rebuilding it.
                    val request = remember(iconUrl, authorizationHeader) {
                        ImageRequest.Builder(context)
                            .data(iconUrl)
                            .addHeader("Authorization", authorizationHeader)
                            .decoderFactory(SvgDecoder.Factory())
                            .crossfade(true)
                            .build()
                    }
                    // onSuccess is the only place that sets imageLoaded, so a failed load keeps
                    // the initials fallback.
                    AsyncImage(
                        model = request,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                        onSuccess = { imageLoaded = true },
                    )
                }
            }
        }
    }
}

/**
 * Trims the name, splits it on runs of whitespace and drops empty pieces before choosing letters.
 */
internal fun projectInitials(name: String): String {
    // "  my  cool app " gives "MC", "belvovik" gives "BA", and a blank name gives "?".
    val words = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    return when {
        words.isEmpty() -> "?"
        // A one-letter name such as "a" gives a single initial, "A".
        words.size == 1 -> words[0].take(2).uppercase()
        else -> "${words[0].first()}${words[1].first()}".uppercase()
    }
}
