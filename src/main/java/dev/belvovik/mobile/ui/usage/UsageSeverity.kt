/*
 * Declares three usage severity levels, ordered normal, amber, then red.
 */
package dev.belvovik.mobile.ui.usage

enum class UsageSeverity { NORMAL, AMBER, RED }
