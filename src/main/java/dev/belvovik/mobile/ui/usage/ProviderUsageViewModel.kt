package dev.belvovik.mobile.ui.usage

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.belvovik.mobile.network.ApiClient
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel for the provider usage screen.
 *
 * Two independent refresh paths:
 * - **Meters** (Claude, Codex and Gemini plan usage). Fetched on creation
 *   and then polled every 60 s so the bars stay live while the screen is open.
 * - **Detail** (credit balances + the usage aggregate). Fetched only on
 *   demand via [refreshDetail] or [setDays], never on the 60 s poll.
 */
class ProviderUsageViewModel(private val apiClient: ApiClient) : ViewModel() {

    private val _state = MutableStateFlow(ProviderUsageUiState())
    val state: StateFlow<ProviderUsageUiState> = _state

    init {
        refreshMeter()
        viewModelScope.launch {
            while (true) {
                // Waits first because the fetch just above already ran; the loop ends when
                // viewModelScope is cancelled.
                delay(60_000)
                refreshMeter()
            }
        }
    }

    /** Fetches the three plan-usage endpoints one after another. */
    fun refreshMeter() {
        viewModelScope.launch {
            try {
                // If any of the three calls throws, none of the meters change, so the screen never
                // mixes fresh and stale providers.
                val claude = apiClient.planUsage().toClaudePlanUsage()
                val codex = apiClient.codexPlanUsage().toWindowedPlanUsage()
                val gemini = apiClient.geminiPlanUsage().toWindowedPlanUsage()
                _state.update { it.copy(claude = claude, codex = codex, gemini = gemini) }
            } catch (_: Exception) {
                // A transient failure during polling should not wipe the
                // last-good meter values already on screen.
            }
        }
    }

    /**
     * Fetches credit balances + the usage aggregate for the given window.
     * [days] defaults to the currently-selected range.
     */
    fun refreshDetail(days: Int = _state.value.usage.days) {
        // Set before the coroutine starts so the loading state shows at once.
        _state.update { it.copy(detailLoading = true, detailError = null) }
        viewModelScope.launch {
            try {
                val credits = apiClient.creditBalances().toCreditBalances()
                val usage = apiClient.usage(days).toUsageStats(days)
                _state.update {
                    it.copy(
                        creditBalances = credits,
                        usage = usage,
                        detailLoading = false,
                        detailLoaded = true,
                    )
                }
            } catch (e: Exception) {
                // The previous credit balances and usage stay on screen; only the loading flag and
                // error change.
                _state.update { it.copy(detailLoading = false, detailError = e.message ?: "something went wrong") }
            }
        }
    }

    /**
     * The new window becomes the default for later refreshes only after a successful fetch.
     */
    fun setDays(days: Int) {
        refreshDetail(days)
    }
}
