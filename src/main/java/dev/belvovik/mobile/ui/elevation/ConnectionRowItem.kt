/*
 * Draws one lazy-list row with a "Pending" header, the state's message and a label for the live
 * connection state. The message takes the width left after the header and the label through
 * weight(1f), and is cut to one line with an ellipsis, so a long message cannot push the label out
 * of the row. The message is amber when messageIsConflict is set and green otherwise, and a null
 * message shows as empty text.
 */
package dev.belvovik.mobile.ui.elevation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.belvovik.mobile.notifications.LiveConnection
import dev.belvovik.mobile.ui.theme.BelvovikAmber
import dev.belvovik.mobile.ui.theme.BelvovikGreen

internal class ConnectionRowItem(
    val state: ServiceApprovalsUiState,
    val connectionDelegate: State<LiveConnection.State>,
) {
    /**
     * Reading connectionDelegate.value during composition makes a change to that State recompose
     * this row.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,

            content = {
                SectionHeader(text = "Pending")

                Text(
                    text = state.message.orEmpty(),
                    color = if (state.messageIsConflict) BelvovikAmber else BelvovikGreen,
                    style = MaterialTheme.typography.labelMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )

                ConnectionLabel(state = connectionDelegate.value)
            },
        )
    }
}
