/*
 * Click handler for an attachment card: it opens the block's URL through the URI handler and
 * discards any exception that opening throws.
 */
package dev.belvovik.mobile.ui.thread

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.platform.UriHandler

internal class AttachmentOpener(
    private val columnScope: ColumnScope,
    private val uriHandler: UriHandler,
    private val block: MessageBlock.Attachment,
) : () -> Unit {
    override fun invoke() {
        runCatching { uriHandler.openUri(block.url) }
    }
}
