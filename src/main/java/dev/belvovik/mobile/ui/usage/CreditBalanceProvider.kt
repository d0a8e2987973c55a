/*
 * Holds one credit provider's balance state, where balance, limit, threshold, error and note may
 * be null.
 */
package dev.belvovik.mobile.ui.usage

data class CreditBalanceProvider(
    val id: String,
    val name: String,
    val builtin: Boolean,
    val host: String,
    val balance: Double?,
    val limit: Double?,
    val unit: String,
    val low: Boolean,
    val threshold: Double?,
    val error: String?,
    val note: String?,
)
