/*
 * Shows warning text that names the idea and lists what deletion removes with it.
 */
package dev.belvovik.mobile.ui.ideas

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun IdeaDeleteWarning(idea: IdeaSummary) {
    Text("This removes \"${idea.name}\" — its workspaces, notes, diagram, and dossier.")
}
