/*
 * Holds reusable composable lambdas for the app gallery screen as top-level values, so each one is
 * created once and call sites pass the same instance. Most are button labels typed as RowScope
 * extensions: some show only a word, others an 18dp icon followed by a word. The installed badge
 * nests installedCheck inside a round green surface. The badge is typed as an
 * AnimatedVisibilityScope extension, so it can be passed directly as AnimatedVisibility content.
 */
package dev.belvovik.mobile.ui.gallery

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.belvovik.mobile.R
import dev.belvovik.mobile.ui.theme.BelvovikGreen

// Title text, cut to one line with an ellipsis
internal val galleryTitle: @Composable () -> Unit = {
        Text(
            "App gallery",
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }

/**
 * No maxLines is set here, unlike the cancel and review labels, so in a narrow button the word may
 * wrap instead of being cut to one line.
 */
internal val retryLabel: @Composable RowScope.() -> Unit =     {
            Text("Retry")
        }

/**
 * maxLines = 1 keeps the word on a single line, so the button's height does not grow when space is
 * short.
 */
internal val cancelLabel: @Composable RowScope.() -> Unit =     {
            Text("Cancel", maxLines = 1)
        }

internal val reviewLabel: @Composable RowScope.() -> Unit =     {
            Text("Review", maxLines = 1)
        }

/**
 * Draws the same check-circle icon and " Open" text as openLabel, so a button that switches
 * between the two lambdas looks the same.
 */
internal val openAfterInstallLabel: @Composable RowScope.() -> Unit =     {
                Icon(
                    painterResource(id = R.drawable.ic_check_circle),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp)
                )
                Text(" Open", maxLines = 1)
            }

/**
 * The leading space in " Retry" is the only gap between icon and word, since no Spacer or
 * arrangement spacing is set in this lambda.
 */
internal val retryInstallLabel: @Composable RowScope.() -> Unit =     {
                Icon(
                    painterResource(id = R.drawable.ic_refresh),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp)
                )
                Text(" Retry", maxLines = 1)
            }

/**
 * This uses the same refresh drawable as retryInstallLabel, so only the word tells Update from Retry.
 */
internal val updateLabel: @Composable RowScope.() -> Unit =     {
                Icon(
                    painterResource(id = R.drawable.ic_refresh),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp)
                )
                Text(" Update", maxLines = 1)
            }

/**
 * The icon's contentDescription is null, so screen readers announce only the " Open" text.
 */
internal val openLabel: @Composable RowScope.() -> Unit =     {
                Icon(
                    painterResource(id = R.drawable.ic_check_circle),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp)
                )
                Text(" Open", maxLines = 1)
            }

/**
 * The download icon is used only by this label; the others use the check-circle or refresh
 * drawables.
 */
internal val installLabel: @Composable RowScope.() -> Unit =     {
                Icon(
                    painterResource(id = R.drawable.ic_download),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp)
                )
                Text(" Install", maxLines = 1)
            }

/**
 * The 3dp padding inside the 18dp badge of installedBadge leaves a 12dp check mark. This icon has the
 * only "Installed" description, so it alone labels the badge for screen readers.
 */
internal val installedCheck: @Composable () -> Unit =     {
            Icon(
                painterResource(id = R.drawable.ic_check),
                contentDescription = "Installed",
                modifier = Modifier.padding(3.dp),
                tint = Color(0xFF0B2A1C)
            )
        }

// Small round badge marking an installed app
internal val installedBadge: @Composable AnimatedVisibilityScope.() -> Unit =     {
                    Surface(
                        modifier = Modifier.size(18.dp),
                        shape = CircleShape,
                        color = BelvovikGreen,
                        content = installedCheck
                    )
                }
