package dev.belvovik.mobile

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import dev.belvovik.mobile.auth.BiometricAuthenticator
import dev.belvovik.mobile.data.TokenStore
import dev.belvovik.mobile.data.ViewPreferencesStore
import dev.belvovik.mobile.network.ApiClient
import dev.belvovik.mobile.notifications.ElevationPollWorker
import dev.belvovik.mobile.notifications.LiveConnectionService
import dev.belvovik.mobile.notifications.MobileAppUpdateWorker
import dev.belvovik.mobile.ui.elevation.ApprovalsTab
import dev.belvovik.mobile.ui.login.BiometricGateScreen
import dev.belvovik.mobile.ui.login.BiometricOptInDialog
import dev.belvovik.mobile.ui.login.LoginScreen
import dev.belvovik.mobile.ui.login.LoginViewModel
import dev.belvovik.mobile.ui.nav.AppDrawer
import dev.belvovik.mobile.ui.nav.DrawerDestination
import dev.belvovik.mobile.ui.nav.QuickAccessAction
import dev.belvovik.mobile.ui.nav.QuickAccessDrawer
import dev.belvovik.mobile.ui.splash.SplashScreen
import dev.belvovik.mobile.ui.theme.BelvovikTheme
import dev.belvovik.mobile.ui.thread.LocalMediaAuth
import dev.belvovik.mobile.ui.thread.MediaAuth
import dev.belvovik.mobile.ui.usage.ProviderUsageViewModel
import dev.candelaria.sdk.android.CandelariaAuth

private const val ROUTE_DASHBOARD = "dashboard"
private const val ROUTE_PROJECTS = "projects"
private const val ROUTE_SYSTEM = "system"
private const val ROUTE_WORKSPACES = "workspaces"
private const val ROUTE_IDEAS = "ideas"
private const val ROUTE_CHANGELOG = "changelog"
private const val ROUTE_PROVIDER_USAGE = "provider-usage"
private const val ROUTE_GALLERY = "app-gallery"
private const val ROUTE_APPROVALS = "elevation-requests"

/**
 * The launcher activity. It builds the sign-in pieces, holds the notification-tap signals and the
 * biometric unlock, and hosts [App].
 */
class MainActivity : FragmentActivity() {
    // Held by the activity, so a tap (onNewIntent) and an unlock outlive App's composition.
    private val openApprovalsSignal = mutableStateOf(0)
    private val openGallerySignal = mutableStateOf(0)
    private val openServiceApprovalsSignal = mutableStateOf(0)
    private val biometricUnlocked = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val tokenStore = TokenStore(applicationContext)
        // Kept in the activity's view-model store, so a rotation keeps the sign-in in progress.
        val model = ViewModelProvider(
            this,
            simpleFactory { LoginViewModel(tokenStore, "${Build.MANUFACTURER} ${Build.MODEL}") },
        )[LoginViewModel::class.java]
        val auth = CandelariaAuth(this)
        // A recreated activity (e.g. a rotation) still holds its launch intent, whose tap was handled.
        if (savedInstanceState == null) openFromTap(intent)
        setContent {
            BelvovikTheme {
                App(tokenStore, model, auth, openApprovalsSignal, openGallerySignal, openServiceApprovalsSignal, biometricUnlocked)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openFromTap(intent)
    }

    /** A notification tap names its screen with a boolean extra (notifications/OpenApp.kt). */
    private fun openFromTap(intent: Intent) {
        if (intent.getBooleanExtra("open_approvals", false)) openApprovalsSignal.value++
        if (intent.getBooleanExtra("open_service_approvals", false)) openServiceApprovalsSignal.value++
        if (intent.getBooleanExtra("open_gallery", false)) openGallerySignal.value++
    }
}

/**
 * Sign out tears down the background polling + persistent foreground service so a logged-out
 * device stops checking for prompts/notifications.
 */
internal fun signOut(
    context: Context,
    tokenStore: TokenStore,
    biometricUnlocked: MutableState<Boolean>,
    credentials: MutableState<TokenStore.Credentials?>,
) {
    ElevationPollWorker.cancel(context)
    MobileAppUpdateWorker.cancel(context)
    LiveConnectionService.stop(context)
    tokenStore.clear()
    // Setting credentials to null is what swaps the Crossfade over to LoginScreen.
    credentials.value = null
    biometricUnlocked.value = false
}

/**
 * Root Compose host: brand splash, then login, the biometric gate and finally the signed-in shell.
 */
@Composable
fun App(store: TokenStore, model: LoginViewModel, auth: CandelariaAuth, openApprovalsSignal: MutableState<Int>, openGallerySignal: MutableState<Int>, openServiceApprovalsSignal: MutableState<Int>, biometricUnlocked: MutableState<Boolean>) {
    val credentials = remember { mutableStateOf<TokenStore.Credentials?>(store.load()) }
    val biometricEnabled = remember { mutableStateOf(store.biometricEnabled) }
    val justAuthenticated = remember { mutableStateOf(false) }
    // Plain remember, so the splash plays again whenever the activity is recreated.
    val showSplash = remember { mutableStateOf(true) }

    // The result needs no handling here.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
        NotificationPermissionResult,
    )

    Crossfade(targetState = showSplash.value, modifier = Modifier.imePadding(), label = "splash-crossfade") { splashVisible ->
        if (splashVisible) {
            SplashScreen(onFinished = AppHideSplash(showSplash))
        } else if (credentials.value == null) {
            LoginScreen(
                viewModel = model,
                candelariaAuth = auth,
                onAuthenticated = AppInitialSignIn(store, biometricUnlocked, credentials, biometricEnabled, justAuthenticated),
            )
        } else {
            // The null check above can't smart-cast a state's value, so the value is asserted
            // here. signedIn then keys the client and the startup effect below, and a new
            // credential set replaces both.
            val signedIn = credentials.value!!
            val context = LocalContext.current
            // Null when the host isn't a FragmentActivity; the opt-in dialog and the drawer toggle
            // are then both treated as unavailable.
            val activity = context as? FragmentActivity

            // The biometric opt-in question, posed once after sign-in on a device that can do it.
            if (justAuthenticated.value && activity != null && !store.hasBiometricChoice() &&
                BiometricAuthenticator.isAvailable(context)
            ) {
                // justAuthenticated is set only by onLoggedIn, so a session restored from the
                // store is never asked. Both buttons store an answer and clear justAuthenticated,
                // so the dialog doesn't return in this session. It is composed alongside the
                // content below, not instead of it.
                BiometricOptInDialog(
                    onEnable = AppEnableBiometric(store, biometricEnabled, justAuthenticated),
                    onSkip = AppDisableBiometric(store, biometricEnabled, justAuthenticated),
                )
            }

            // biometricUnlocked is held by the caller, so unlocking outlives this composable.
            // onLoggedIn sets it true, so a fresh login isn't gated straight away.
            if (biometricEnabled.value && !biometricUnlocked.value) {
                // With biometrics on, the app is gated before any token is used.
                BiometricGateScreen(
                    onUnlocked = AppUnlockBiometric(biometricUnlocked),
                    onSignOut = AppSignOut(context, store, biometricUnlocked, credentials),
                )
            } else {
                // One client per signed-in credential set.
                val client = remember(signedIn) { ApiClient(signedIn.serverUrl, signedIn.token) }
                val scope = rememberCoroutineScope()
                // The background start once signed in: workers, the live connection and the
                // notification permission (runtime prompt exists on API 33+ only).
                LaunchedEffect(signedIn) {
                    // Keyed on signedIn, this runs whenever the signed-in branch enters
                    // composition (including after the biometric gate) and again for new
                    // credentials. The launcher ignores the result, so a denial is only asked
                    // again on the next run. The shell shows, so this start has passed the gate (or
                    // had none): turning the lock on from the drawer gates only the next start.
                    biometricUnlocked.value = true
                    AppStartupWork(context, notificationPermissionLauncher)()
                }

                CompositionLocalProvider(
                    LocalMediaAuth provides remember(client) {
                        MediaAuth(client.baseUrl, client.authorizationHeader)
                    },
                ) {
                    AppNavHostContent(
                        client, openApprovalsSignal, openGallerySignal, openServiceApprovalsSignal, activity, context,
                        store, biometricUnlocked, credentials, biometricEnabled, scope,
                    )()
                }
            }
        }
    }
}

/** The signed-in shell: sidebar drawer, nav graph and the quick-access overlay. */
@Composable
fun BelvovikNavHost(
    apiClient: ApiClient,
    openApprovals: MutableState<Int>,
    openGallery: MutableState<Int>,
    openServiceApprovals: MutableState<Int>,
    onSignOut: () -> Unit,
    biometricAvailable: Boolean,
    biometricEnabled: Boolean,
    onBiometricToggle: () -> Unit,
) {
    val controller = rememberNavController()
    val appContext = LocalContext.current.applicationContext
    // Built from applicationContext and remembered once, so the store never holds the activity.
    val viewPreferencesStore = remember { ViewPreferencesStore(appContext) }

    // viewModel returns the model already in the owner's store under the key when there is one,
    // so the factory runs once per sign-in (a new sign-in's token makes a new key) and captures
    // that sign-in's client.
    val providerUsageModel: ProviderUsageViewModel = viewModel(
        key = "provider-usage ${apiClient.authorizationHeader}",
        factory = simpleFactory { ProviderUsageViewModel(apiClient) },
    )
    val providerUsage = providerUsageModel.state.collectAsStateWithLifecycle()

    // Which top-level screen is showing drives the drawer selection; other routes select nothing.
    val backStackEntry by controller.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route
    // Must stay in step with the reverse mapping in DrawerDestinationHandler. ROUTE_PROVIDER_USAGE
    // and a still-empty back stack map to null, which highlights nothing and turns off the drawer
    // swipe.
    val currentDestination = when (currentRoute) {
        ROUTE_DASHBOARD -> DrawerDestination.DASHBOARD
        ROUTE_PROJECTS -> DrawerDestination.PROJECTS
        ROUTE_WORKSPACES -> DrawerDestination.WORKSPACES
        ROUTE_SYSTEM -> DrawerDestination.SYSTEM
        ROUTE_IDEAS -> DrawerDestination.IDEAS
        ROUTE_CHANGELOG -> DrawerDestination.CHANGELOG
        ROUTE_GALLERY -> DrawerDestination.GALLERY
        ROUTE_APPROVALS -> DrawerDestination.APPROVALS
        else -> null
    }

    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val coroutineScope = rememberCoroutineScope()

    // Quick-access overlay state. rememberSaveable so a rotation while it's open doesn't snap it shut.
    val quickAccessOpen = rememberSaveable(init = QuickAccessOpenInitializer)

    // An elevation push tap bumps openApprovals: go straight to the approvals screen.
    LaunchedEffect(openApprovals.value) {
        // Keyed on the signal's value, so each bump re-runs it, and the > 0 check skips the
        // initial 0. The effect also runs when this host first composes, so a signal already above
        // zero navigates at once. launchSingleTop stops repeated taps stacking copies of the
        // screen. A handled tap sets its signal back to 0, so a later host (the next sign-in)
        // doesn't open it again.
        if (openApprovals.value > 0) { controller.navigate(ROUTE_APPROVALS, ApprovalsTapNavOptions); openApprovals.value = 0 }
    }
    val approvalsTab = rememberSaveable(init = ApprovalsTabInitializer)
    // A service push tap lands on the approvals screen too, with the service tab selected.
    LaunchedEffect(openServiceApprovals.value) {
        if (openServiceApprovals.value > 0) {
            // The tab is set before navigating so the screen opens on SERVICE. approvalsTab lives
            // here, outside the route, so the choice survives rotation and leaving the screen.
            approvalsTab.value = ApprovalsTab.SERVICE
            controller.navigate(ROUTE_APPROVALS, ServiceApprovalsTapNavOptions)
            openServiceApprovals.value = 0
        }
    }
    // An app-gallery push tap bumps openGallery: open the gallery.
    LaunchedEffect(openGallery.value) {
        if (openGallery.value > 0) { controller.navigate(ROUTE_GALLERY, GalleryTapNavOptions); openGallery.value = 0 }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // Modifier.blur only renders on Android 12 and later; older devices keep the page sharp
        // behind the overlay.
        ModalNavigationDrawer(
            drawerContent = {
                AppDrawer(
                    currentDestination = currentDestination,
                    onNavigate = DrawerDestinationHandler(controller, coroutineScope, drawerState),
                    onSignOut = SignOutDrawerAction(onSignOut, coroutineScope, drawerState),
                    biometricAvailable = biometricAvailable,
                    biometricEnabled = biometricEnabled,
                    onToggleBiometric = BiometricToggleDrawerAction(onBiometricToggle, coroutineScope, drawerState),
                    providerUsage = providerUsage.value,
                    onOpenProviderUsage = ProviderUsageDrawerAction(controller, coroutineScope, drawerState),
                )
            },
            // The page blurs while the quick-access overlay is open.
            modifier = Modifier.blur(if (quickAccessOpen.value) 14.dp else 0.dp),
            drawerState = drawerState,
            // The drawer swipe is only enabled on top-level routes.
            gesturesEnabled = currentDestination != null,
        ) {
            NavHost(
                navController = controller,
                startDestination = ROUTE_DASHBOARD,
                // Remembered, so a recomposition doesn't rebuild the graph.
                builder = remember(apiClient, providerUsageModel) {
                    NavGraphBuilderBlock(
                        apiClient, coroutineScope, drawerState, controller, viewPreferencesStore, approvalsTab,
                        appContext, providerUsageModel, providerUsage,
                    )
                },
            )
        }
        // Only offered off the dashboard.
        QuickAccessDrawer(
            visible = currentRoute != ROUTE_DASHBOARD,
            open = quickAccessOpen.value,
            onOpenChange = { quickAccessOpen.value = it },
            onAction = { action ->
                quickAccessOpen.value = false
                when (action) {
                    QuickAccessAction.HOME -> controller.navigate(ROUTE_DASHBOARD, PopToDashboardOptions)
                    QuickAccessAction.SETTINGS -> controller.navigate(ROUTE_SYSTEM, QuickAccessSettingsNavOptions)
                    QuickAccessAction.LOGOUT -> onSignOut()
                    else -> Unit
                }
            },
        )
    }
}
