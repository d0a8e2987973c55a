/*
 * Link-tap handler that passes the tapped URL to the URI handler and discards any exception that
 * opening throws.
 */
package dev.belvovik.mobile.ui.thread

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.platform.UriHandler

internal class UriOpener(
    private val columnScope: ColumnScope,
    private val uriHandler: UriHandler,
) : (String) -> Unit {
    override fun invoke(url: String) {
        runCatching {
            uriHandler.openUri(url)
        }
    }
}
