package dev.belvovik.mobile.ui.nav

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Swipe-from-right quick access drawer.
 *
 * Geometry (left → right):
 *   [   screen content   ][▏ grip ]
 *                          ▲
 *                          └ gripStrip (18 dp wide) -- horizontal-drag
 *                             handler + tap-to-open. Sits flush against
 *                             the right screen edge.
 *
 * Gestures (all on the grip — there is no full-screen edge detector, so
 * a horizontal swipe starting anywhere else flows through to the inner
 * content instead of re-opening the drawer):
 *   - Tap grip        → open.
 *   - Drag grip left  → open (rightward drag closes when open).
 * Inside the open panel: free `pointerInput` drag → close.
 * Scrim tap → close. System `BackHandler` → close (Android back gesture).
 */
@Composable
fun QuickAccessDrawer(
    visible: Boolean,
    open: Boolean,
    onOpenChange: (Boolean) -> Unit,
    onAction: (QuickAccessAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Nothing is rendered while the drawer is hidden.
    if (!visible) return

    // Android back-gesture support: while the panel is open, the system
    // back triggers the same close behaviour as every other dismiss path.
    BackHandler(enabled = open) { onOpenChange(false) }

    // Child order sets stacking. The scrim is drawn first, then the grip, then the panel. The last
    // child draws on top and receives touches first, so taps inside the panel never reach the
    // scrim's dismiss handler.
    Box(modifier = modifier.fillMaxSize()) {
        // Scrim — only rendered while open. Dims the content behind the
        // panel and is the tap-to-dismiss affordance that swallows touches
        // from the underlying content.
        AnimatedVisibility(
            visible = open,
            enter = fadeIn(animationSpec = tween(durationMillis = 180)),
            exit = fadeOut(animationSpec = tween(durationMillis = 180)),
        ) {
            // With indication = null, a dismiss tap shows no ripple. The clickable still consumes
            // the tap, so content behind the scrim never sees it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.32f))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = { onOpenChange(false) },
                    )
                    .semantics { contentDescription = "关闭快捷栏" },
            )
        }

        // Grip strip — sits flush against the right screen edge while the
        // drawer is closed. Hosts BOTH the horizontal-drag handler AND the
        // tap-to-open affordance. Hidden while opened so it doesn't peek
        // through behind the drawer panel.
        if (!open) {
            // This 18 × 72 dp box, vertically centred on the right edge, is the only area that
            // opens the drawer. Changing its size changes the whole open target.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .width(18.dp)
                    .height(72.dp)
                    .background(
                        MaterialTheme.colorScheme.onSurface.copy(alpha = 0.22f),
                        RoundedCornerShape(topStart = 12.dp, bottomStart = 12.dp),
                    )
                    .pointerInput(Unit) {
                        // The callback fires once per movement delta, so one leftward drag can
                        // call onOpenChange(true) several times before recomposition removes this
                        // grip and cancels the gesture. Rightward or zero deltas are ignored here.
                        detectHorizontalDragGestures { _, dragAmount ->
                            // Leftward drag opens the drawer.
                            if (dragAmount < 0f) onOpenChange(true)
                        }
                    }
                    // Single tap on the grip opens the drawer.
                    .clickable { onOpenChange(true) }
                    .semantics { contentDescription = "打开快捷栏" },
                contentAlignment = Alignment.Center,
            ) {
                // Inner vertical bar = visual "handle to grab".
                Box(
                    modifier = Modifier
                        .width(3.dp)
                        .height(28.dp)
                        .background(
                            MaterialTheme.colorScheme.surface.copy(alpha = 0.85f),
                            shape = RoundedCornerShape(2.dp),
                        ),
                )
            }
        }

        // Open panel. Slides in from the right edge. AnimatedVisibility
        // hosts the enter/exit transitions; the panel is otherwise laid out
        // flush at the right edge.
        AnimatedVisibility(
            visible = open,
            modifier = Modifier.align(Alignment.CenterEnd),
            enter = slideInHorizontally(
                animationSpec = tween(durationMillis = 200),
                initialOffsetX = { it },
            ),
            exit = slideOutHorizontally(
                animationSpec = tween(durationMillis = 200),
                targetOffsetX = { it },
            ),
        ) {
            // Pointer input belongs on the Surface, NOT the AnimatedVisibility
            // wrapper, so only touches that start INSIDE the rendered drawer
            // panel (200 dp wide) drive the handler; horizontal swipes
            // anywhere else flow through to the inner content untouched.
            //
            // Direction: any rightward drag on the open panel closes it.
            Surface(
                modifier = Modifier
                    .width(200.dp)
                    .pointerInput(Unit) {
                        // Any positive delta closes the panel. The exit animation keeps this
                        // Surface composed, so onOpenChange(false) can arrive repeatedly during
                        // one drag, and callers must tolerate duplicates.
                        detectHorizontalDragGestures { _, dragAmount ->
                            if (dragAmount > 0f) onOpenChange(false)
                        }
                    },
                shape = RoundedCornerShape(topStart = 20.dp, bottomStart = 20.dp),
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.94f),
                tonalElevation = 6.dp,
                shadowElevation = 8.dp,
            ) {
                // Only onAction is passed down. This composable never changes `open` in response
                // to an action.
                DrawerContent(
                    onAction = onAction,
                )
            }
        }
    }
}

/** The open panel's rows, one per [QuickAccessAction]: icon and label; a tap reports the action. */
@Composable
private fun DrawerContent(onAction: (QuickAccessAction) -> Unit) {
    Column(Modifier.padding(vertical = 16.dp)) {
        QuickAccessAction.entries.forEach { action ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onAction(action) }
                    .padding(horizontal = 20.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(painterResource(action.icon), contentDescription = null)
                Spacer(Modifier.width(12.dp))
                Text(action.label)
            }
        }
    }
}
