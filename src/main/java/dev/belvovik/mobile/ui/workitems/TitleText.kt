/*
 * Shows the screen title on one line, cut with an ellipsis when it does not fit.
 */
package dev.belvovik.mobile.ui.workitems

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

@Composable
internal fun TitleText(projectName: String) {
  // A blank or whitespace-only name falls back to the bare title with no dash.
  Text(
    text = if (projectName.isBlank()) "Work items" else "Work items — $projectName",
    maxLines = 1,
    overflow = TextOverflow.Ellipsis,
  )
}
