package dev.belvovik.mobile

import android.net.Uri

import androidx.navigation.NavHostController

/**
 * Navigates to the workspace detail screen for [workspaceId] and [workspaceName].
 */
internal class WorkspaceSelectionHandler(
    private val navController: NavHostController,
) : (String, String) -> Unit {
    /**
     * The name is percent-encoded so that "A&B" becomes "A%26B" and cannot split the query. The id
     * is inserted as is.
     */
    override fun invoke(workspaceId: String, workspaceName: String) {
        navController.navigate(
            "workspaces/$workspaceId?title=${Uri.encode(workspaceName)}",
        )
    }
}
