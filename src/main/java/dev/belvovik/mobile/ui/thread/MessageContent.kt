package dev.belvovik.mobile.ui.thread

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult

/**
 * Waits for a press and its release and, for a press shorter than the
 * long-press timeout, reports the "URL" annotation at the down position.
 */
private suspend fun AwaitPointerEventScope.awaitLinkTap(
    text: AnnotatedString,
    layout: MutableState<TextLayoutResult?>,
    currentOnLink: State<(String) -> Unit>,
) {
    // requireUnconsumed = false lets a tap register even after another handler consumed the down.
    val down = awaitFirstDown(requireUnconsumed = false)
    // A cancelled gesture yields null, so no link opens.
    val up = waitForUpOrCancellation() ?: return
    // Presses lasting the long-press timeout or longer are not treated as taps.
    if (up.uptimeMillis - down.uptimeMillis >= viewConfiguration.longPressTimeoutMillis) {
        return
    }
    val tapLayout = layout.value ?: return
    // The annotation is found at the press point, not the release point.
    val offset = tapLayout.getOffsetForPosition(down.position)
    text
        .getStringAnnotations("URL", offset, offset)
        .firstOrNull()
        ?.let { currentOnLink.value(it.item) }
}
