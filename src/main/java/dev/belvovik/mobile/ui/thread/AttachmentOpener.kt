package dev.belvovik.mobile.ui.thread

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.platform.UriHandler

internal class AttachmentOpener(
    private val columnScope: ColumnScope,
    private val uriHandler: UriHandler,
    private val block: MessageBlock,
) : () -> Unit {
    override fun invoke() {
        runCatching {
            // The cast sits inside runCatching, so a wrong block type is ignored like an open
            // failure.
            block as MessageBlock.Attachment
            uriHandler.openUri(block.url)
        }
    }
}
