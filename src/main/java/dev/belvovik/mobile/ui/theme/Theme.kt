/*
 * Sets up the app's Material 3 theme from two fixed color schemes and one typography.
 * BelvovikTheme picks the dark or light scheme from the system setting each time it composes. It
 * installs that scheme and the typography through MaterialTheme, then wraps content in a full-size
 * Surface painted with the scheme background. The three public status colors sit outside both
 * schemes, so UI code can use them directly.
 */
package dev.belvovik.mobile.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import dev.belvovik.mobile.R

private val DarkBg = Color(0xFF0B0A09); private val DarkPanel = Color(0xFF1C1A17); private val DarkPanel2 = Color(0xFF232019)
private val DarkBorder = Color(0xFF4A463F); private val DarkText = Color(0xFFE4DDCE); private val DarkTextDim = Color(0xFF9B958A)
private val DarkAccent = Color(0xFF3E5A4C); private val DarkAccent2 = Color(0xFF557C68)

/**
 * The light palette reuses dark values in reverse: LightPanel equals DarkText, LightText equals
 * DarkBg, and LightBorder and LightTextDim both equal DarkBorder.
 */
private val LightBg = Color(0xFFEFEAE0); private val LightPanel = Color(0xFFE4DDCE); private val LightPanel2 = Color(0xFFDCD4C2)
private val LightBorder = Color(0xFF4A463F); private val LightText = Color(0xFF0B0A09); private val LightTextDim = Color(0xFF4A463F)
private val LightAccent = Color(0xFF2C4438); private val LightAccent2 = Color(0xFF3E5A4C)

/**
 * Both schemes share amber as secondary and red as error. Green is not placed in either scheme.
 */
val BelvovikGreen = Color(0xFF3ECF8E)
val BelvovikRed   = Color(0xFFFF6B6B)
val BelvovikAmber = Color(0xFFF5B84F)

/**
 * Any role not set here keeps the darkColorScheme default. The error container is a dark red fill
 * carrying BelvovikRed text.
 */
private val DarkColors = darkColorScheme(primary = DarkAccent2, onPrimary = DarkText, primaryContainer = DarkAccent,
    onPrimaryContainer = DarkText, secondary = BelvovikAmber, onSecondary = Color(0xFF1A1200),
    background = DarkBg, onBackground = DarkText, surface = DarkPanel, onSurface = DarkText,
    surfaceVariant = DarkPanel2, onSurfaceVariant = DarkTextDim, error = BelvovikRed, onError = DarkText,
    errorContainer = Color(0xFF3A1414), onErrorContainer = BelvovikRed, outline = DarkBorder)

/**
 * Accents are darker than in dark mode, and onPrimary is LightBg, so text on primary buttons stays
 * light.
 */
private val LightColors = lightColorScheme(primary = LightAccent2, onPrimary = LightBg, primaryContainer = LightAccent,
    onPrimaryContainer = LightBg, secondary = BelvovikAmber, onSecondary = Color(0xFF1A1200),
    background = LightBg, onBackground = LightText, surface = LightPanel, onSurface = LightText,
    surfaceVariant = LightPanel2, onSurfaceVariant = LightTextDim, error = BelvovikRed, onError = LightBg,
    errorContainer = Color(0xFFF6D9D9), onErrorContainer = BelvovikRed, outline = LightBorder)

/**
 * Each family holds a single Font resource with default weight and style.
 */
private val Lexend = FontFamily(Font(R.font.lexend))
private val Orbitron = FontFamily(Font(R.font.orbitron))

/** Orbitron for the display styles, Lexend for all other text. */
private val BelvovikTypography = Typography().run {
    // copy keeps the Material default sizes, weights and line heights and changes only fontFamily.
    // All fifteen styles are listed, so none keeps the default family.
    copy(
        displayLarge = displayLarge.copy(fontFamily = Orbitron), displayMedium = displayMedium.copy(fontFamily = Orbitron),
        displaySmall = displaySmall.copy(fontFamily = Orbitron), headlineLarge = headlineLarge.copy(fontFamily = Lexend),
        headlineMedium = headlineMedium.copy(fontFamily = Lexend), headlineSmall = headlineSmall.copy(fontFamily = Lexend),
        titleLarge = titleLarge.copy(fontFamily = Lexend), titleMedium = titleMedium.copy(fontFamily = Lexend),
        titleSmall = titleSmall.copy(fontFamily = Lexend), bodyLarge = bodyLarge.copy(fontFamily = Lexend),
        bodyMedium = bodyMedium.copy(fontFamily = Lexend), bodySmall = bodySmall.copy(fontFamily = Lexend),
        labelLarge = labelLarge.copy(fontFamily = Lexend), labelMedium = labelMedium.copy(fontFamily = Lexend),
        labelSmall = labelSmall.copy(fontFamily = Lexend),
    )
}

@Composable
fun BelvovikTheme(content: @Composable () -> Unit) {
    val colors = if (isSystemInDarkTheme()) DarkColors else LightColors
    // Reading MaterialTheme.colorScheme inside the lambda gets the scheme just installed. Surface
    // also sets the content color that matches background, which is onBackground.
    MaterialTheme(colorScheme = colors, typography = BelvovikTypography) { Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) { content() } }
}
