/*
 * Image click handler: it writes the block's url and alt into shared state, which makes
 * MessageContent open the viewer.
 */
package dev.belvovik.mobile.ui.thread

import androidx.compose.runtime.MutableState

internal class ImageViewerAction(
    private val block: MessageBlock.Image,
    private val viewerImage: MutableState<Pair<String, String>?>,
) : () -> Unit {
    override fun invoke() {
        viewerImage.value = block.url to block.alt
    }
}
