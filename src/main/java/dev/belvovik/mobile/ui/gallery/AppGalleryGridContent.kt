/*
 * Fills a lazy grid with one card per app from the gallery UI state, pairing each card with its
 * install task looked up by app id. Card callbacks toggle ids in a shared expanded list, launch
 * the installed package, or pass install actions to the view model.
 */
package dev.belvovik.mobile.ui.gallery

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import dev.belvovik.mobile.install.InstallTask

/**
 * Implements the grid content function type, so an instance can be passed wherever a LazyGridScope
 * lambda is expected.
 */
@OptIn(ExperimentalFoundationApi::class)
internal class AppGalleryGridContent(
    private val state: State<AppGalleryUiState>,
    private val context: Context,
    private val expandedIds: SnapshotStateList<String>,
    private val installTasks: State<Map<String, InstallTask>>,
    private val viewModel: AppGalleryViewModel,
) : (LazyGridScope) -> Unit {

    /**
     * If the package manager returns no launch intent for an app, its open callback does nothing.
     */
    override fun invoke(scope: LazyGridScope) {
        // An app with no entry in the install task map gets a null task.
        val apps = state.value.apps
        // Keys come from app ids, so ids must be unique in the list, since the lazy grid rejects
        // duplicate keys. Stable keys also let animateItem animate reordering.
        scope.items(
            apps,
            key = { it.id },
        ) { app ->
            AppCard(
                app = app,
                installTask = installTasks.value[app.id],
                isSelf = app.packageName == context.packageName,
                expanded = app.id in expandedIds,
                onToggleExpanded = {
                    if (!expandedIds.remove(app.id)) {
                        // remove returns false only when the id was absent, so this one call
                        // collapses or expands the card and keeps each id in the list at most
                        // once.
                        expandedIds.add(app.id)
                    }
                },
                onInstall = { viewModel.installOrUpdate(app) },
                onOpen = {
                    context.packageManager.getLaunchIntentForPackage(app.packageName)
                        ?.let(context::startActivity)
                },
                onCancel = { viewModel.cancelInstall(app.id) },
                onReview = { viewModel.reviewInstall(app) },
                onDismiss = { viewModel.dismissInstall(app.id) },
                modifier = Modifier.animateItem(),
            )
        }
    }
}
