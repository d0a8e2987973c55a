/*
 * Shows the app logo centred on a full-screen background, fading it in, growing it from 90% size
 * and sliding it down 8 dp into place, all at once and with the same easing. After the animation
 * plus a short hold, it calls onFinished once.
 */
package dev.belvovik.mobile.ui.splash

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import dev.belvovik.mobile.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun SplashScreen(onFinished: () -> Unit) {
    // One easing curve shared by all three tweens keeps fade, scale and slide in step.
    val easing = remember { CubicBezierEasing(0.2f, 0.8f, 0.2f, 1f) }
    val alpha = remember { Animatable(0f) }
    val scale = remember { Animatable(0.9f) }
    val offsetY = remember { Animatable(-8f) }

    // Keyed on Unit, so it runs once per entry into composition. Leaving composition early cancels
    // it, and onFinished is then not called.
    LaunchedEffect(Unit) {
        // Each launch returns at once, so the three animations run together while the delay below
        // counts.
        launch { alpha.animateTo(1f, tween(ANIM_DURATION_MS, easing = easing)) }
        launch { scale.animateTo(1f, tween(ANIM_DURATION_MS, easing = easing)) }
        launch { offsetY.animateTo(0f, tween(ANIM_DURATION_MS, easing = easing)) }
        // Int plus Long gives 600 + 450 = 1050 ms, leaving the logo still for 450 ms after the
        // animations end.
        delay(ANIM_DURATION_MS + HOLD_MS)
        onFinished()
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Image(
                painter = painterResource(id = R.drawable.logo),
                contentDescription = "Belvovik",
                modifier = Modifier
                    .width(220.dp)
                    .offset(y = offsetY.value.dp)
                    .scale(scale.value)
                    .alpha(alpha.value),
            )
        }
    }
}

/**
 * Kept as Int because tween takes its duration as Int.
 */
private const val ANIM_DURATION_MS = 600
private const val HOLD_MS = 450L
