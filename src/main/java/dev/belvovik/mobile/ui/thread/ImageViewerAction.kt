package dev.belvovik.mobile.ui.thread

import androidx.compose.runtime.MutableState

internal class ImageViewerAction(
    private val block: MessageBlock,
    private val viewerImage: MutableState<Pair<String, String>?>,
) : () -> Unit {
    override fun invoke() {
        // Throws unless block is an Image; after this, block is smart-cast.
        block as MessageBlock.Image
        viewerImage.value = block.url to block.alt
    }
}
