/*
 * Draws the top bar's info button; tapping it sets the shared flag so the name info appears.
 */
package dev.belvovik.mobile.ui.thread

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * The `actions` slot: an info button that shows the name info.
 */
internal class NameInfoActions(
  private val showNameInfo: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(
    rowScope: RowScope,
  ) {
    // remember keeps one ShowNameInfo across recompositions, so IconButton gets the same callback
    // instance each time.
    val onClick = remember { ShowNameInfo(showNameInfo) }
    IconButton(
      onClick = onClick,
      content = { Icon(Icons.Outlined.Info, contentDescription = null) },
    )
  }
}
