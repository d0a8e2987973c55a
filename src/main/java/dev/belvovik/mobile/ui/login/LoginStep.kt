/*
 * Lists the three login steps a screen can be on: CREDENTIALS, VAULT and MFA.
 */
package dev.belvovik.mobile.ui.login

enum class LoginStep { CREDENTIALS, VAULT, MFA }
