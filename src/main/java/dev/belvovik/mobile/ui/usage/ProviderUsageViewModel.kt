/*
 * Turns backend JSON from ApiClient into the usage screen's state and formats its numbers for
 * display. Meters come from refreshMeter, which runs once on creation and then on a 60 s loop; it
 * reads the three plan endpoints in turn and writes all three meters together only if every read
 * succeeds. Detail comes from refreshDetail: it raises the loading flag, reads credit balances and
 * then the usage aggregate, and writes either both results or an error. Both paths write one
 * shared StateFlow through copy, so each changes only its own fields.
 */
package dev.belvovik.mobile.ui.usage

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.belvovik.mobile.network.ApiClient
import dev.belvovik.mobile.ui.common.parseBackendTimestamp
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Milliseconds between meter polls in the init loop.
 */
private const val METER_POLL_INTERVAL_MS = 60_000L

/** Day ranges the user can pick from. */
val USAGE_DAY_OPTIONS = listOf(7, 30, 90)

/** Maps a percent-used value (0-100) to a severity. */
fun usageSeverity(percent: Int): UsageSeverity = when {
    // Checked from the top down, so 95 is RED, 70 exactly is AMBER and 69 is NORMAL.
    percent >= 90 -> UsageSeverity.RED
    percent >= 70 -> UsageSeverity.AMBER
    else -> UsageSeverity.NORMAL
}

/**
 * Compact human-readable token count: 1234567957 -> "1.23B", 3252476 ->
 * "3.3M", 12345 -> "12.3K", 230 -> "230". Decimal scale.
 */
fun formatUsageTokens(n: Long): String = when {
    // Each branch divides by its own scale, so 2_500_000 becomes 2.5 and prints "2.5M"; negative
    // values fall through to the plain number.
    n >= 1_000_000_000L -> "%.2fB".format(n / 1_000_000_000.0)
    n >= 1_000_000L -> "%.1fM".format(n / 1_000_000.0)
    n >= 1_000L -> "%.1fK".format(n / 1_000.0)
    else -> n.toString()
}

/** Dollar amount: three decimals under $10, two otherwise. */
fun formatUsageCost(n: Double): String {
    // For example, 4.5 gives "$4.500" and 12.5 gives "$12.50".
    val precision = if (n < 10) 3 else 2
    return "$" + "%.${precision}f".format(n)
}

/**
 * "resets in 1h 14m" from an ISO `resets_at`. Empty string on missing/invalid
 * input.
 */
fun formatResetCountdown(iso: String?): String {
    if (iso.isNullOrBlank()) return ""
    val target = parseBackendTimestamp(iso) ?: return ""
    // Negative when the reset time is already past, which the next check catches.
    val millis = Duration.between(Instant.now(), target).toMillis()
    if (millis <= 0) return "resets shortly"
    // Rounds to the nearest whole minute: 74.4 minutes gives 74, shown as "1h 14m", and 59.6
    // minutes gives 60, which moves on to the hour branch as "1h 0m".
    val m = Math.round(millis / 60_000.0)
    if (m < 60) return "resets in ${m}m"
    val h = m / 60
    if (h < 48) return "resets in ${h}h ${m % 60}m"
    // From 48 h on, whole days are rounded: 49 h gives round(2.04) = 2, shown as "2d".
    return "resets in ${Math.round(h / 24.0)}d"
}

/**
 * A missing key, a JSON null and an empty string all come back as null.
 */
private fun JSONObject.stringOrNull(key: String): String? =
    if (isNull(key)) null else optString(key, "").ifEmpty { null }

/**
 * A missing key or a JSON null gives null; a value that isn't a number comes through as NaN from
 * optDouble.
 */
private fun JSONObject.doubleOrNull(key: String): Double? =
    if (isNull(key)) null else optDouble(key)

/**
 * The default label is used only when "label" is absent, not when it is an empty string.
 */
private fun JSONObject.toWindow(defaultLabel: String = ""): UsageWindow = UsageWindow(
    label = optString("label", defaultLabel),
    percent = doubleOrNull("percent"),
    resetsAt = stringOrNull("resets_at"),
)

private fun JSONObject.toClaudePlanUsage(): ClaudePlanUsage {
    // An unavailable plan carries only its error; every other field keeps its default.
    if (!optBoolean("available", false)) {
        return ClaudePlanUsage(available = false, error = stringOrNull("error"))
    }
    // A missing extra_usage object reads as disabled, with null dollar amounts.
    val extra = optJSONObject("extra_usage") ?: JSONObject()
    return ClaudePlanUsage(
        available = true,
        subscriptionType = stringOrNull("subscription_type"),
        session = (optJSONObject("session") ?: JSONObject()).toWindow("Session (5h)"),
        weekly = (optJSONObject("weekly") ?: JSONObject()).toWindow("Weekly"),
        extraUsageEnabled = extra.optBoolean("enabled", false),
        extraUsedDollars = extra.doubleOrNull("used_dollars"),
        extraLimitDollars = extra.doubleOrNull("monthly_limit_dollars"),
    )
}

private fun JSONObject.toWindowedPlanUsage(): WindowedPlanUsage {
    if (!optBoolean("available", false)) {
        return WindowedPlanUsage(available = false, reason = stringOrNull("reason"), error = stringOrNull("error"))
    }
    val arr = optJSONArray("windows") ?: JSONArray()
    // getJSONObject throws if an entry isn't an object; the throw reaches refreshMeter's catch, so
    // the meters already shown stay as they were.
    val windows = (0 until arr.length()).map { arr.getJSONObject(it).toWindow() }
    return WindowedPlanUsage(available = true, windows = windows)
}

/**
 * Reduces a URL to its host name for display; input with no host, or input that doesn't parse as a
 * URI, is returned as given.
 */
private fun hostOf(url: String): String = try {
    java.net.URI(url).host ?: url
} catch (_: Exception) {
    url
}

private fun JSONObject.toCreditBalanceProvider(): CreditBalanceProvider {
    val id = optString("id", "")
    val name = optString("name", "")
    val builtin = optBoolean("builtin", false)
    val displayHost = hostOf(optString("url", ""))
    val balance = doubleOrNull("balance")
    val cap = doubleOrNull("limit")
    val unit = optString("unit", "USD")
    val low = optBoolean("low", false)
    val threshold = doubleOrNull("threshold")
    val error = stringOrNull("error")
    // The backend's "note" key feeds the note field.
    val reason = stringOrNull("note")
    return CreditBalanceProvider(
        id = id,
        name = name,
        builtin = builtin,
        host = displayHost,
        balance = balance,
        limit = cap,
        unit = unit,
        low = low,
        threshold = threshold,
        error = error,
        note = reason,
    )
}

private fun JSONObject.toCreditBalances(): List<CreditBalanceProvider> {
    val arr = optJSONArray("providers") ?: JSONArray()
    return (0 until arr.length()).map { arr.getJSONObject(it).toCreditBalanceProvider() }
}

/**
 * Missing totals fields read as zero, so an absent object gives an all-zero total.
 */
private fun JSONObject.toAgentTotals() = AgentTotals(
    tokens = optLong("tokens", 0L),
    cost = optDouble("cost", 0.0),
    sessionCount = optInt("session_count", 0),
)

private fun JSONObject.toDailyList(): List<DailyUsage> {
    val arr = optJSONArray("daily") ?: JSONArray()
    return (0 until arr.length()).map { i ->
        val d = arr.getJSONObject(i)
        DailyUsage(
            date = d.optString("date", ""),
            tokens = d.optLong("tokens", 0L),
            cost = d.optDouble("cost", 0.0),
        )
    }
}

private fun JSONObject.toModelList(): List<ModelUsage> {
    val arr = optJSONArray("models") ?: JSONArray()
    return (0 until arr.length()).map { i ->
        val m = arr.getJSONObject(i)
        ModelUsage(
            model = m.optString("model", ""),
            tokens = m.optLong("tokens", 0L),
            cost = m.optDouble("cost", 0.0),
            sessionCount = m.optInt("session_count", 0),
        )
    }
}

private fun JSONObject.toProjectList(): List<ProjectUsage> {
    val arr = optJSONArray("projects") ?: JSONArray()
    return (0 until arr.length()).map { i ->
        val p = arr.getJSONObject(i)
        ProjectUsage(
            name = p.optString("name", "Other"),
            tokens = p.optLong("tokens", 0L),
            cost = p.optDouble("cost", 0.0),
        )
    }
}

private fun JSONObject.toAgentUsageDetail(): AgentUsageDetail = AgentUsageDetail(
    totals = (optJSONObject("totals") ?: JSONObject()).toAgentTotals(),
    models = toModelList(),
    projects = toProjectList(),
)

/**
 * Stores the requested days with the result, so the screen keeps the window it asked for.
 */
private fun JSONObject.toUsageStats(days: Int): UsageStats {
    val agentsArr = optJSONArray("agents") ?: JSONArray()
    // Keeps the server's order and any repeated agent names, as (name, totals) pairs.
    val agentTotals = (0 until agentsArr.length()).map {
        val a = agentsArr.getJSONObject(it)
        a.optString("agent", "") to a.toAgentTotals()
    }
    // Always holds all three keys; an agent absent from the JSON gets zero totals and empty lists.
    val perAgent = listOf("claude", "codex", "gemini").associateWith { name ->
        (optJSONObject(name) ?: JSONObject()).toAgentUsageDetail()
    }
    return UsageStats(
        days = days,
        totals = (optJSONObject("totals") ?: JSONObject()).toAgentTotals(),
        modelCount = optJSONArray("models")?.length() ?: 0,
        daily = toDailyList(),
        agentTotals = agentTotals,
        perAgent = perAgent,
    )
}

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
        // Runs until viewModelScope is cancelled when the ViewModel is cleared; each tick starts a
        // separate launch, so a slow fetch can overlap the next one.
        viewModelScope.launch {
            while (true) {
                delay(METER_POLL_INTERVAL_MS)
                refreshMeter()
            }
        }
    }

    /** Fetches the three plan-usage endpoints one after another. */
    fun refreshMeter() {
        viewModelScope.launch {
            try {
                // Calls run one after another, and a failure in any of them discards all three
                // results.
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
        // Set synchronously before the launch so the UI shows loading at once; detailLoaded keeps
        // its value from any earlier success.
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
                // On failure, the earlier credit balances and usage stay in state beside the
                // error.
                _state.update { it.copy(detailLoading = false, detailError = e.message ?: "something went wrong") }
            }
        }
    }

    /**
     * The new days reach usage.days only once the fetch succeeds; after a failure, a bare
     * refreshDetail() still uses the old range.
     */
    fun setDays(days: Int) {
        refreshDetail(days)
    }
}
