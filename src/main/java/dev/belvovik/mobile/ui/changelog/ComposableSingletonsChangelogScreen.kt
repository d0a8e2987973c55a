/*
 * Reusable composable lambdas for the changelog screen, kept as top-level values so every call
 * site shares one instance.
 */
package dev.belvovik.mobile.ui.changelog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Wrapping is off and only one line is allowed, so a long title is cut with an ellipsis instead of
 * taking more lines.
 */
internal val changelogTitle: @Composable () -> Unit = {
    Text(
        text = "Changelog",
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        maxLines = 1,
    )
}
/**
 * The RowScope receiver lets this be passed as row content, such as a button's content slot.
 */
internal val retryLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Retry",
    )
}
/**
 * The onPrimary colour expects the badge's container to use the primary colour.
 */
internal val currentBadge: @Composable () -> Unit = {
    Text(
        text = "Current",
        modifier = Modifier.padding(
            horizontal = 6.dp,
            vertical = 2.dp,
        ),
        color = MaterialTheme.colorScheme.onPrimary,
        style = MaterialTheme.typography.labelSmall,
    )
}
