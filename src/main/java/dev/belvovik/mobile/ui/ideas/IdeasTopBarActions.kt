/*
 * Composable for the top bar's action row: a single refresh icon button that calls the view
 * model's refresh on each tap.
 */
package dev.belvovik.mobile.ui.ideas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import dev.belvovik.mobile.ui.common.RefreshIconButton

/** Top-app-bar refresh action. */
internal class IdeasTopBarActions(
    private val viewModel: IdeasListViewModel,
) {

    @Composable
    operator fun invoke(scope: RowScope): Unit = RefreshIconButton(viewModel::refresh)
}
