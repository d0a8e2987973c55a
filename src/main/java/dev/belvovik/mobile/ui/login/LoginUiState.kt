package dev.belvovik.mobile.ui.login

/**
 * Defaults describe a fresh screen: credentials step, idle, unauthenticated, no error, and no
 * availability check yet (it runs on the server URL as it is typed).
 */
data class LoginUiState(
    val serverUrl: String = "https://api.appserver.example",
    val password: String = "",
    val mfaCode: String = "",
    val step: LoginStep = LoginStep.CREDENTIALS,
    val vaultImagePngBase64: String? = null,
    val vaultExpectedLength: Int = 0,
    val vaultEntered: String = "",
    val busy: Boolean = false,
    val errorMessage: String? = null,
    val authenticated: Boolean = false,
    // Estado del check contra Candelaria.
    val candelariaChecking: Boolean = false,
    val candelariaAvailable: Boolean = false,
    val candelariaError: String? = null,
    val useLocalLogin: Boolean = false,
)
