/*
 * Fetches the server's mobile app listing and turns each JSON entry into a summary that also
 * records the on-device installed version code and icon. The listing is kept twice: unsorted in
 * rawApps and sorted in the exposed UI state, so sorting can be redone locally without another
 * fetch. Install, cancel, dismiss and review actions are handed to the process-wide ApkInstaller.
 * A collector on the installer's task map re-reads installed state when the set of installed apps
 * changes, so rawApps and the UI state are written by both the fetch path and this collector.
 */
package dev.belvovik.mobile.ui.gallery

import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.belvovik.mobile.install.ApkInstaller
import dev.belvovik.mobile.install.InstallPhase
import dev.belvovik.mobile.install.InstallTask
import dev.belvovik.mobile.network.ApiClient
import dev.belvovik.mobile.ui.common.SortDirection
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class AppGalleryViewModel(
    private val apiClient: ApiClient,
    private val appContext: Context,
) : ViewModel() {

    private val _state = MutableStateFlow(AppGalleryUiState())
    val state: StateFlow<AppGalleryUiState> = _state

    /** Download/install progress keyed by app id, straight from the shared
     *  process-wide [ApkInstaller.tasks] registry. */
    val installTasks: StateFlow<Map<String, InstallTask>> = ApkInstaller.tasks

    /** The unsorted listing last fetched from the server; sorting is purely
     *  local so flipping direction doesn't re-fetch. */
    private var rawApps: List<MobileAppSummary> = emptyList()

    init {
        refresh()
        // Re-resolve installed-on-device state whenever a background install
        // finishes, without forcing a server re-fetch.
        viewModelScope.launch {
            // Reduces the task map to the set of app ids whose phase is Installed, and
            // distinctUntilChanged skips repeats. Progress ticks on other tasks therefore yield
            // the same set and trigger nothing. A newly installed app grows the set and triggers a
            // refresh. A set that becomes empty is skipped.
            ApkInstaller.tasks
                .map { tasks ->
                    tasks.values
                        .filter { it.phase == InstallPhase.Installed }
                        .map { it.appId }
                        .toSet()
                }
                .distinctUntilChanged()
                .collect { finished ->
                    if (finished.isNotEmpty()) refreshInstalledState()
                }
        }
    }

    fun refresh() {
        // The loading flag and the cleared error are set before the coroutine starts, so the UI
        // sees loading at once.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            try {
                val arr = apiClient.listMobileApps(true)
                val fetched = arr.toSummaries()
                // rawApps is assigned before the state update because the sort reads it. The sort
                // field and direction are read from the state inside update, so a setSort that ran
                // during the fetch is kept.
                rawApps = fetched
                _state.update { s ->
                    s.copy(loading = false,
                        apps = rawApps.sorted(s.sortField, s.sortDirection))
                }
            } catch (e: Exception) {
                // On failure, rawApps and the shown apps keep their previous values. Any missing
                // id or package_name throws from getString, which makes the whole listing fail.
                _state.update { it.copy(loading = false, error = e.message ?: "something went wrong") }
            }
        }
    }

    /**
     * Re-selecting the active field flips direction; switching fields snaps to
     * the field's default. A pure local re-sort of the already-fetched listing.
     */
    fun setSort(field: AppSortField) {
        _state.update { s ->
            val direction =
                if (s.sortField == field) s.sortDirection.flipped() else field.defaultDirection
            s.copy(
                sortField = field,
                sortDirection = direction,
                apps = rawApps.sorted(field, direction),
            )
        }
    }

    /** Install or reinstall through the shared background installer. */
    fun installOrUpdate(app: MobileAppSummary) = ApkInstaller.start(
        context = appContext,
        apiClient = apiClient,
        appId = app.id,
        packageName = app.packageName,
        label = app.label,
        versionName = app.versionName,
        sizeBytes = app.sizeBytes,
        downloadUrl = app.downloadUrl,
        downloadHostnameUrl = app.downloadHostnameUrl,
    )

    /** Cancel the installer's task for [appId]. */
    fun cancelInstall(appId: String) = ApkInstaller.cancel(appContext, appId)

    /** Drop the installer's task for [appId]. */
    fun dismissInstall(appId: String) = ApkInstaller.dismiss(appId)

    /**
     * Re-surface Android's install confirmation if it can still be reopened;
     * otherwise cancel the task and start a fresh download.
     */
    fun reviewInstall(app: MobileAppSummary) {
        // A true result means the existing confirmation was shown again. Otherwise the old task is
        // cancelled before the new start.
        if (ApkInstaller.reopenConfirmation(appContext, app.id)) return
        ApkInstaller.cancel(appContext, app.id)
        installOrUpdate(app)
    }

    /** Re-check installed version codes after an install completes, without
     *  re-fetching the server listing. Reassigns the raw list too,
     *  so a later sort keeps the refreshed installed-state. */
    private fun refreshInstalledState() {
        // Runs one package manager lookup per listed app. The icon is fetched only when a version
        // code was found, so apps that are not installed get null for both.
        rawApps = rawApps.map { summary ->
            val installed = installedVersionCode(summary.packageName)
            summary.copy(
                installedVersionCode = installed,
                installedIcon = if (installed != null) installedIcon(summary.packageName) else null,
            )
        }
        _state.update { s ->
            s.copy(apps = rawApps.sorted(s.sortField, s.sortDirection))
        }
    }

    /**
     * NameNotFoundException means the package is not on the device, and null stands for not
     * installed.
     */
    private fun installedVersionCode(packageName: String): Long? = try {
        val pi = appContext.packageManager.getPackageInfo(packageName, 0)
        PackageInfoCompat.getLongVersionCode(pi)
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    private fun installedIcon(packageName: String): ImageBitmap? = try {
        val drawable = appContext.packageManager.getApplicationIcon(packageName)
        drawable.toBitmap().asImageBitmap()
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    private fun JSONObject.toSummary(): MobileAppSummary {
        val id = this.getString("id")
        val pkg = this.getString("package_name")
        // The installed lookup runs during parsing, so each fetch checks the device for every
        // listed package.
        val installed = installedVersionCode(pkg)
        // The same fallback serves both download fields whenever the server value is missing or
        // blank.
        val fallbackUrl = apiClient.absoluteUrl("/api/mobile-apps/$id/download")
        return MobileAppSummary(
            id = id,
            projectId = this.optString("project_id", ""),
            projectName = this.optString("project_name", ""),
            label = this.optString("label", pkg),
            packageName = pkg,
            versionName = this.optString("version_name", ""),
            versionCode = this.optLong("version_code", 0L),
            sizeBytes = this.optLong("size_bytes", 0L),
            downloadUrl = this.optString("download_url", "")
                .ifBlank { fallbackUrl },
            downloadHostnameUrl = this.optString("download_hostname_url", "")
                .ifBlank { fallbackUrl },
            changelog = this.optString("changelog", ""),
            createdAt = this.optString("created_at", ""),
            installedVersionCode = installed,
            installedIcon = if (installed != null) installedIcon(pkg) else null,
        )
    }

    private fun JSONArray.toSummaries(): List<MobileAppSummary> =
        buildList { for (i in 0 until this@toSummaries.length()) add(this@toSummaries.getJSONObject(i).toSummary()) }

    private fun List<MobileAppSummary>.sorted(
        field: AppSortField,
        direction: SortDirection,
    ): List<MobileAppSummary> {
        val sorted = when (field) {
            // Lowercasing makes name and project ordering case-insensitive. UPDATED compares
            // createdAt as plain strings.
            AppSortField.NAME -> sortedBy { it.label.lowercase() }
            AppSortField.PROJECT -> sortedBy { it.projectName.lowercase() }
            AppSortField.UPDATED -> sortedBy { it.createdAt }
            AppSortField.SIZE -> sortedBy { it.sizeBytes }
        }
        // sortedBy is stable, so ties keep server order when ascending. Descending reverses the
        // whole list, which also reverses ties. For sizes 5, 2, 5 it gives 2, 5, 5 ascending and
        // 5, 5, 2 descending, with the two fives swapped.
        return if (direction == SortDirection.DESCENDING) sorted.reversed() else sorted
    }
}
