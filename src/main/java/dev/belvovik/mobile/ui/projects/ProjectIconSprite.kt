package dev.belvovik.mobile.ui.projects

import android.content.Context
import android.graphics.Picture
import android.util.LruCache
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.caverock.androidsvg.SVG
import java.util.Locale

/**
 * The sprite behind the per-project icons. Symbols from `assets/project_icons.svg`
 * are rendered to a [Picture] tinted with the given colour and cached by name,
 * colour and size.
 */
internal object ProjectIconSprite {

    /**
     * A symbol matches only with id then viewBox as its first two attributes; the "i-" prefix is
     * dropped from the stored name.
     */
    private val SYMBOL = Regex(
        """<symbol\s+id="i-([\w-]+)"\s+viewBox="([^"]+)"[^>]*>(.*?)</symbol>""",
        RegexOption.DOT_MATCHES_ALL,
    )

    @Volatile
    private var symbols: Map<String, Pair<String, String>>? = null

    private val pictures = LruCache<String, Picture>(64)

    /** The sprite symbol [name] rendered into a [sizePx]px [Picture] in [color], or null. */
    fun render(context: Context, name: String, color: Color, sizePx: Int): Picture? {
        if (sizePx <= 0) return null
        // The key keeps full ARGB but the tint drops alpha, so 0x80FF0000 and 0xFFFF0000 are
        // cached apart yet both draw #FF0000.
        val cacheKey = "$name|${color.toArgb()}|$sizePx"
        pictures[cacheKey]?.let { return it }

        val (viewBox, body) = symbols(context)[name] ?: return null
        // The tint is set as the default stroke and also replaces any currentColor
        // in the symbol body.
        val tint = "#%06X".format(Locale.ROOT, color.toArgb() and 0xFFFFFF)
        val svg = """<svg xmlns="http://www.w3.org/2000/svg" viewBox="$viewBox" """ +
            """fill="none" stroke="$tint" stroke-width="1.6" stroke-linecap="round" """ +
            """stroke-linejoin="round">${body.replace("currentColor", tint)}</svg>"""
        // A symbol the parser rejects draws nothing rather than breaking the render.
        val picture = try {
            SVG.getFromString(svg).renderToPicture(sizePx, sizePx)
        } catch (e: Exception) {
            // Failures are not cached, so a rejected symbol is parsed again on every call.
            return null
        }
        pictures.put(cacheKey, picture)
        return picture
    }

    /**
     * Concurrent first calls may each read the asset; one result is stored and later calls reuse
     * it.
     */
    private fun symbols(context: Context): Map<String, Pair<String, String>> =
        symbols ?: context.assets.open("project_icons.svg")
            .bufferedReader().use { it.readText() }
            .let { sprite ->
                SYMBOL.findAll(sprite).associate { match ->
                    match.groupValues[1] to (match.groupValues[2] to match.groupValues[3])
                }
            }
            .also { symbols = it }
}
