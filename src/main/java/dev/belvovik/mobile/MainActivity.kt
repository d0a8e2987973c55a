package dev.belvovik.mobile

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import dev.belvovik.mobile.auth.BiometricAuthenticator
import dev.belvovik.mobile.data.TokenStore
import dev.belvovik.mobile.data.ViewPreferencesStore
import dev.belvovik.mobile.network.ApiClient
import dev.belvovik.mobile.notifications.ElevationPollWorker
import dev.belvovik.mobile.notifications.LiveConnectionService
import dev.belvovik.mobile.notifications.MobileAppUpdateWorker
import dev.belvovik.mobile.ui.changelog.ChangelogScreen
import dev.belvovik.mobile.ui.dashboard.NewsDashboardScreen
import dev.belvovik.mobile.ui.elevation.ApprovalsScreen
import dev.belvovik.mobile.ui.elevation.ApprovalsTab
import dev.belvovik.mobile.ui.gallery.GalleryScreen
import dev.belvovik.mobile.ui.login.BiometricGateScreen
import dev.belvovik.mobile.ui.login.BiometricOptInDialog
import dev.belvovik.mobile.ui.login.LoginScreen
import dev.belvovik.mobile.ui.login.LoginViewModel
import dev.belvovik.mobile.ui.nav.AppDrawer
import dev.belvovik.mobile.ui.nav.DrawerDestination
import dev.belvovik.mobile.ui.nav.QuickAccessAction
import dev.belvovik.mobile.ui.nav.QuickAccessDrawer
import dev.belvovik.mobile.ui.projects.ProjectListScreen
import dev.belvovik.mobile.ui.splash.SplashScreen
import dev.belvovik.mobile.ui.system.SystemSettingsScreen
import dev.belvovik.mobile.ui.thread.LocalMediaAuth
import dev.belvovik.mobile.ui.thread.MediaAuth
import dev.belvovik.mobile.ui.usage.ProviderUsageScreen
import dev.belvovik.mobile.ui.usage.ProviderUsageViewModel
import dev.belvovik.mobile.ui.workspaces.WorkspacesScreen
import dev.candelaria.sdk.android.CandelariaAuth
import kotlinx.coroutines.launch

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
 * Root Compose host: brand splash, then login, the biometric gate and finally the signed-in shell.
 */
@Composable
fun App(store: TokenStore, model: LoginViewModel, auth: CandelariaAuth, openApprovalsSignal: MutableState<Int>, openGallerySignal: MutableState<Int>, openServiceApprovalsSignal: MutableState<Int>, biometricUnlocked: MutableState<Boolean>) {
    var credentials by remember { mutableStateOf<TokenStore.Credentials?>(store.load()) }
    var biometricEnabled by remember { mutableStateOf(store.biometricEnabled) }
    var justAuthenticated by remember { mutableStateOf(false) }
    // Plain remember, so the splash plays again whenever the activity is recreated.
    var showSplash by remember { mutableStateOf(true) }

    // The result needs no handling here.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }

    Crossfade(targetState = showSplash, modifier = Modifier.imePadding(), label = "splash-crossfade") { splashVisible ->
        if (splashVisible) {
            SplashScreen(onFinished = { showSplash = false })
        } else if (credentials == null) {
            LoginScreen(viewModel = model, candelariaAuth = auth, onAuthenticated = {
                credentials = store.load()
                biometricEnabled = store.biometricEnabled
                biometricUnlocked.value = true
                justAuthenticated = true
            })
        } else {
            // The null check above can't smart-cast a delegated state var, so the value is
            // asserted here. signedIn then keys the client and the permission effect below, and a
            // new credential set replaces both.
            val signedIn = credentials!!
            val context = LocalContext.current
            // Null when the host isn't a FragmentActivity; the opt-in dialog and the drawer toggle
            // are then both treated as unavailable.
            val activity = context as? FragmentActivity

            // Sign out tears down the background polling + persistent foreground service so a
            // logged-out device stops checking for prompts/notifications.
            fun signOut() {
                ElevationPollWorker.cancel(context)
                MobileAppUpdateWorker.cancel(context)
                LiveConnectionService.stop(context)
                store.clear()
                // Setting credentials to null is what swaps the Crossfade over to LoginScreen.
                credentials = null
                biometricUnlocked.value = false
            }

            // The biometric opt-in question, posed once after sign-in on a device that can do it.
            if (justAuthenticated && activity != null && !store.hasBiometricChoice() &&
                BiometricAuthenticator.isAvailable(context)
            ) {
                // justAuthenticated is set only by onLoggedIn, so a session restored from the
                // store is never asked. Both buttons store an answer and clear justAuthenticated,
                // so the dialog doesn't return in this session. It is composed alongside the
                // content below, not instead of it.
                BiometricOptInDialog(
                    onEnable = { store.biometricEnabled = true; biometricEnabled = true; justAuthenticated = false },
                    onSkip = { store.biometricEnabled = false; biometricEnabled = false; justAuthenticated = false },
                )
            }

            // biometricUnlocked is held by the caller, so unlocking outlives this composable.
            // onLoggedIn sets it true, so a fresh login isn't gated straight away.
            if (biometricEnabled && !biometricUnlocked.value) {
                // With biometrics on, the app is gated before any token is used.
                BiometricGateScreen(
                    onUnlocked = { biometricUnlocked.value = true },
                    onSignOut = { signOut() },
                )
            } else {
                // One client per signed-in credential set.
                val client = remember(signedIn) { ApiClient(signedIn.serverUrl, signedIn.token) }
                val scope = rememberCoroutineScope()
                // Ask for notification permission once signed in (runtime prompt exists on API 33+ only).
                LaunchedEffect(signedIn) {
                    // Keyed on signedIn, this runs whenever the signed-in branch enters
                    // composition (including after the biometric gate) and again for new
                    // credentials. The launcher ignores the result, so a denial is only asked
                    // again on the next run.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                    ) {
                        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                }

                CompositionLocalProvider(
                    LocalMediaAuth provides remember(client) {
                        MediaAuth(client.baseUrl, client.authorizationHeader)
                    },
                ) {
                    BelvovikNavHost(
                        client = client,
                        openApprovalsSignal = openApprovalsSignal,
                        openGallerySignal = openGallerySignal,
                        openServiceApprovalsSignal = openServiceApprovalsSignal,
                        onSignOut = { signOut() },
                        biometricAvailable = activity != null && BiometricAuthenticator.isAvailable(context),
                        biometricEnabled = biometricEnabled,
                        onToggleBiometric = { store.biometricEnabled = !biometricEnabled; biometricEnabled = !biometricEnabled },
                    )
                }
            }
        }
    }
}

/** The signed-in shell: sidebar drawer, nav graph and the quick-access overlay. */
@Composable
fun BelvovikNavHost(
    client: ApiClient,
    openApprovalsSignal: MutableState<Int>,
    openGallerySignal: MutableState<Int>,
    openServiceApprovalsSignal: MutableState<Int>,
    onSignOut: () -> Unit,
    biometricAvailable: Boolean,
    biometricEnabled: Boolean,
    onToggleBiometric: () -> Unit,
) {
    val controller = rememberNavController()
    val appContext = LocalContext.current.applicationContext
    // Built from applicationContext and remembered once, so the store never holds the activity.
    val viewPreferencesStore = remember { ViewPreferencesStore(appContext) }

    // viewModel returns the model already in the owner's store when there is one, so the factory
    // runs once and captures the client present at first creation.
    val providerUsageModel: ProviderUsageViewModel = viewModel(
        factory = simpleFactory { ProviderUsageViewModel(client) },
    )
    val providerUsage by providerUsageModel.state.collectAsStateWithLifecycle()

    // Which top-level screen is showing drives the drawer selection; other routes select nothing.
    val backStackEntry by controller.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route
    // Must stay in step with the reverse mapping in the drawer's onNavigate. ROUTE_PROVIDER_USAGE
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

    // drawerState.open and close suspend while the drawer animates, so callbacks launch them in a
    // scope instead of calling them directly.
    fun openDrawer() = coroutineScope.launch { drawerState.open() }
    fun closeDrawer() = coroutineScope.launch { drawerState.close() }

    // Quick-access overlay state. rememberSaveable so a rotation while it's open doesn't snap it shut.
    var quickAccessOpen by rememberSaveable { mutableStateOf(false) }

    // An elevation push tap bumps openApprovalsSignal: go straight to the approvals screen.
    LaunchedEffect(openApprovalsSignal.value) {
        // Keyed on the signal's value, so each bump re-runs it, and the > 0 check skips the
        // initial 0. The effect also runs when this host first composes, so a signal already above
        // zero navigates at once. launchSingleTop stops repeated taps stacking copies of the
        // screen.
        if (openApprovalsSignal.value > 0) controller.navigate(ROUTE_APPROVALS) { launchSingleTop = true }
    }
    var approvalsTab by rememberSaveable { mutableStateOf(ApprovalsTab.entries.first()) }
    // A service push tap lands on the approvals screen too, with the service tab selected.
    LaunchedEffect(openServiceApprovalsSignal.value) {
        if (openServiceApprovalsSignal.value > 0) {
            // The tab is set before navigating so the screen opens on SERVICE. approvalsTab lives
            // here, outside the route, so the choice survives rotation and leaving the screen.
            approvalsTab = ApprovalsTab.SERVICE
            controller.navigate(ROUTE_APPROVALS) { launchSingleTop = true }
        }
    }
    // An app-gallery push tap bumps openGallerySignal: open the gallery.
    LaunchedEffect(openGallerySignal.value) {
        if (openGallerySignal.value > 0) controller.navigate(ROUTE_GALLERY) { launchSingleTop = true }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // Modifier.blur only renders on Android 12 and later; older devices keep the page sharp
        // behind the overlay.
        ModalNavigationDrawer(
            drawerContent = {
                AppDrawer(
                    currentDestination = currentDestination,
                    onNavigate = { destination ->
                        closeDrawer()
                        val route = when (destination) {
                            DrawerDestination.DASHBOARD -> ROUTE_DASHBOARD
                            DrawerDestination.PROJECTS -> ROUTE_PROJECTS
                            DrawerDestination.WORKSPACES -> ROUTE_WORKSPACES
                            DrawerDestination.SYSTEM -> ROUTE_SYSTEM
                            DrawerDestination.IDEAS -> ROUTE_IDEAS
                            DrawerDestination.CHANGELOG -> ROUTE_CHANGELOG
                            DrawerDestination.GALLERY -> ROUTE_GALLERY
                            DrawerDestination.APPROVALS -> ROUTE_APPROVALS
                            else -> null
                        }
                        route?.let { controller.navigate(it) { launchSingleTop = true } }
                    },
                    onSignOut = {
                        closeDrawer()
                        onSignOut()
                    },
                    biometricAvailable = biometricAvailable,
                    biometricEnabled = biometricEnabled,
                    onToggleBiometric = { closeDrawer(); onToggleBiometric() },
                    providerUsage = providerUsage,
                    onOpenProviderUsage = { closeDrawer(); controller.navigate(ROUTE_PROVIDER_USAGE) },
                )
            },
            // The page blurs while the quick-access overlay is open.
            modifier = Modifier.blur(if (quickAccessOpen) 14.dp else 0.dp),
            drawerState = drawerState,
            // The drawer swipe is only enabled on top-level routes.
            gesturesEnabled = currentDestination != null,
        ) {
            NavHost(
                navController = controller,
                startDestination = ROUTE_DASHBOARD,
            ) {
                composable(ROUTE_DASHBOARD) {
                    NewsDashboardScreen(
                        client = client,
                        onOpenDrawer = { openDrawer() },
                        onOpenApprovals = { controller.navigate(ROUTE_APPROVALS) },
                    )
                }
                composable(ROUTE_PROJECTS) {
                    ProjectListScreen(
                        client = client,
                        viewPreferencesStore = viewPreferencesStore,
                        onOpenDrawer = { openDrawer() },
                    )
                }
                composable(ROUTE_SYSTEM) {
                    SystemSettingsScreen(
                        client = client,
                        appContext = appContext,
                        onOpenDrawer = { openDrawer() },
                        onOpenUsage = { controller.navigate(ROUTE_PROVIDER_USAGE) },
                    )
                }
                // The usage model belongs to BelvovikNavHost rather than this entry, so its state
                // stays loaded after popBackStack leaves the screen.
                composable(ROUTE_PROVIDER_USAGE) {
                    ProviderUsageScreen(
                        state = providerUsage,
                        viewModel = providerUsageModel,
                        onBack = { controller.popBackStack() },
                    )
                }
                composable(ROUTE_WORKSPACES) {
                    WorkspacesScreen(
                        client = client,
                        onOpenDrawer = { openDrawer() },
                    )
                }
                // Ideas reuses WorkspacesScreen limited to the inbox; the drawer still tells the
                // two apart by route.
                composable(ROUTE_IDEAS) {
                    WorkspacesScreen(
                        client = client,
                        onOpenDrawer = { openDrawer() },
                        inboxOnly = true,
                    )
                }
                composable(ROUTE_CHANGELOG) {
                    ChangelogScreen(client = client, onOpenDrawer = { openDrawer() })
                }
                composable(ROUTE_GALLERY) {
                    GalleryScreen(client = client, onOpenDrawer = { openDrawer() })
                }
                composable(ROUTE_APPROVALS) {
                    ApprovalsScreen(
                        client = client,
                        selectedTab = approvalsTab,
                        onSelectTab = { approvalsTab = it },
                        onOpenDrawer = { openDrawer() },
                    )
                }
            }
        }
        // Only offered off the dashboard.
        QuickAccessDrawer(
            visible = currentRoute != ROUTE_DASHBOARD,
            open = quickAccessOpen,
            onOpenChange = { quickAccessOpen = it },
            onAction = { action ->
                quickAccessOpen = false
                when (action) {
                    QuickAccessAction.HOME -> controller.navigate(ROUTE_DASHBOARD) { launchSingleTop = true }
                    QuickAccessAction.SETTINGS -> controller.navigate(ROUTE_SYSTEM) { launchSingleTop = true }
                    QuickAccessAction.LOGOUT -> onSignOut()
                    else -> Unit
                }
            },
        )
    }
}
