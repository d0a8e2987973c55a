/*
 * Loads the bundled CHANGELOG.json asset into a ChangelogUiState exposed as a StateFlow.
 * Construction calls load(), which sets loading, parses the asset on the IO dispatcher, then
 * publishes the releases and installed version name, or an error message.
 */
package dev.belvovik.mobile.ui.changelog

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray

class ChangelogViewModel(private val appContext: Context) : ViewModel() {

    private val _state = MutableStateFlow(ChangelogUiState())
    val state: StateFlow<ChangelogUiState> = _state

    init {
        load()
    }

    fun load() {
        // Clearing error first means a retry after a failure shows loading instead of the old
        // message.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            try {
                // Any I/O or JSON failure thrown here is caught below and becomes the error text.
                val releases = withContext(Dispatchers.IO) { readChangelog() }
                _state.update {
                    it.copy(
                        loading = false,
                        installedVersionName = installedVersionName(),
                        releases = releases,
                    )
                }
            } catch (e: Exception) {
                _state.update {
                    it.copy(loading = false, error = e.message ?: "something went wrong")
                }
            }
        }
    }

    /**
     * Yields null instead of failing the whole load when the package lookup throws.
     */
    private fun installedVersionName(): String? = try {
        appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName
    } catch (_: Exception) {
        null
    }

    private fun readChangelog(): List<ChangelogRelease> {
        val text = appContext.assets.open("CHANGELOG.json").bufferedReader().use { it.readText() }
        val array = JSONArray(text)
        // Keeps the asset's array order; a missing version or changes key throws, while absent
        // buildNumber becomes 0 and absent date an empty string.
        return (0 until array.length()).map { i ->
            val obj = array.getJSONObject(i)
            val changes = obj.getJSONArray("changes")
            ChangelogRelease(
                version = obj.getString("version"),
                buildNumber = obj.optLong("buildNumber", 0L),
                date = obj.optString("date", ""),
                changes = (0 until changes.length()).map { changes.getString(it) },
            )
        }
    }
}
