/*
 * Keeps composable lambdas as object-level values, so each one is built once and the same instance
 * is passed wherever it is referenced: a title and three section headers.
 */
package dev.belvovik.mobile.ui.usage

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

internal object ComposableSingletonsProviderUsageScreenKt {
    /**
     * The title is held to one line, and longer text ends in an ellipsis.
     */
    internal val providerUsageTitle: @Composable () -> Unit = {
        Text(
            text = "Provider usage",
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }

    /**
     * The LazyItemScope receiver lets these headers serve as lazy list item content.
     */
    internal val planLimitsHeader: @Composable LazyItemScope.() -> Unit = {
        SectionLabel("Plan limits")
    }

    internal val creditBalancesHeader: @Composable LazyItemScope.() -> Unit = {
        SectionLabel("Credit balances")
    }

    internal val providerComparisonHeader: @Composable LazyItemScope.() -> Unit = {
        SectionLabel("Claude vs Codex vs Gemini")
    }
}
