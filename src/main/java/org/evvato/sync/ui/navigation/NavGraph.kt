/*
 * Builds the app's single navigation graph. NavGraph hosts every destination in a NavHost with
 * shared slide-and-fade transitions, and offers a compass launcher to descendants through a
 * composition local. Onboarding runs welcome → invite → setup → PIN splash → PIN setup, or welcome
 * → seed phrase → PIN splash, and finishing PIN setup or unlocking both reset the back stack to
 * the main shell. Most screens get only callbacks that navigate or pop, while a few receive the
 * NavHostController and navigate themselves. IncomingCallRoute wraps the incoming-call screen and
 * pops its own destination once the call state leaves INCOMING after having reached it.
 */
package org.evvato.sync.ui.navigation

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import org.evvato.sync.call.CallManager
import org.evvato.sync.ui.screens.auth.HowItWorksScreen
import org.evvato.sync.ui.screens.auth.InviteEntryScreen
import org.evvato.sync.ui.screens.auth.SeedPhraseScreen
import org.evvato.sync.ui.screens.auth.SetupScreen
import org.evvato.sync.ui.screens.auth.WelcomeScreen
import org.evvato.sync.ui.screens.call.CallIncomingScreen
import org.evvato.sync.ui.screens.call.CallViewModel
import org.evvato.sync.ui.screens.chat.DialogScreen
import org.evvato.sync.ui.screens.compass.CompassScreen
import org.evvato.sync.ui.screens.contact.ContactEditScreen
import org.evvato.sync.ui.screens.donation.DonationSplashScreen
import org.evvato.sync.ui.screens.forward.ForwardPickerScreen
import org.evvato.sync.ui.screens.group.GroupAddMemberScreen
import org.evvato.sync.ui.screens.group.GroupCreateScreen
import org.evvato.sync.ui.screens.group.GroupDialogScreen
import org.evvato.sync.ui.screens.group.GroupInfoScreen
import org.evvato.sync.ui.screens.invite.InvitesScreen
import org.evvato.sync.ui.screens.lock.LockScreen
import org.evvato.sync.ui.screens.pd.ChangePinScreen
import org.evvato.sync.ui.screens.pd.PDSetupScreen
import org.evvato.sync.ui.screens.pd.PDSplashScreen
import org.evvato.sync.ui.screens.pd.PdManualScreen
import org.evvato.sync.ui.screens.settings.backup.CreateBackupScreen
import org.evvato.sync.ui.screens.settings.diagnostics.DiagnosticsScreen

/**
 * Top-level navigation host.
 *
 * [callManager] is passed through to the chat list and dialog screens.
 *
 * @param startDestination the route of the initial screen
 */
@Composable
fun NavGraph(
    navController: NavHostController,
    startDestination: String,
    modifier: Modifier = Modifier,
    callManager: CallManager? = null,
) {
    // The compass destination requires (lat, lng). Screens don't own the
    // NavController, so we expose a single launcher via [LocalCompassLauncher]
    // that routes to the compass screen via the NavController here.
    val compassLauncher: (Double?, Double?) -> Unit = remember(navController) {
        { lat, lng -> navController.navigate(Routes.compass(lat, lng)) }
    }
    // Everything below is composed inside this provider, so any screen in the graph can read the
    // launcher. Because the launcher is remembered per navController, it keeps the same identity
    // across recompositions.
    CompositionLocalProvider(LocalCompassLauncher provides compassLauncher) {
    // Screen slide + fade scene transition: 200 ms enter/exit with a small
    // horizontal offset.
    val enterTransition: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition = remember {
        {
            // A new screen fades in from fully transparent while sliding in from a quarter of its
            // width to the right; on a screen 1080 px wide it starts 270 px right of its final
            // place.
            fadeIn(animationSpec = tween(200), initialAlpha = 0f) +
                slideInHorizontally(animationSpec = tween(200)) { it / 4 }
        }
    }
    // The covered screen only fades and does not move, so on forward navigation the incoming slide
    // is the only motion.
    val exitTransition: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition = remember {
        {
            fadeOut(animationSpec = tween(200), targetAlpha = 0f)
        }
    }
    val popEnterTransition: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition = remember {
        {
            // Going back, the revealed screen slides in from a negative quarter width, from the
            // left, which mirrors the forward enter.
            fadeIn(animationSpec = tween(200), initialAlpha = 0f) +
                slideInHorizontally(animationSpec = tween(200)) { -it / 4 }
        }
    }
    // The popped screen fades while sliding a quarter width to the right, leaving the way it came
    // in.
    val popExitTransition: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition = remember {
        {
            fadeOut(animationSpec = tween(200), targetAlpha = 0f) +
                slideOutHorizontally(animationSpec = tween(200)) { it / 4 }
        }
    }

    // The graph lambda is rebuilt only when navController or callManager changes, so the
    // destinations below capture the current instances of both. The transition lambdas above are
    // remembered with no key and are created once.
    val builder: NavGraphBuilder.() -> Unit = remember(navController, callManager) {
            {
            // The route strings here are literals, while navigation uses Routes constants and
            // helpers. Each pair must match, because navigating to a route with no destination
            // throws.
            composable("welcome") {
                WelcomeScreen(
                    onLoginClick = { navController.navigate(Routes.INVITE_ENTRY) },
                    onHowItWorks = { navController.navigate(Routes.HOW_IT_WORKS) },
                    // "I have an account" restores from the seed phrase and a backup file.
                    onMigrateClick = { navController.navigate(Routes.SEED_PHRASE) },
                )
            }
            // Verification pushes setup on top of this screen, so back from setup returns here.
            composable("invite_entry") {
                InviteEntryScreen(
                    onBack = { navController.popBackStack() },
                    onVerified = { navController.navigate(Routes.SETUP) },
                )
            }
            // Completion pushes the PIN splash on top of setup. The onboarding stack is only
            // cleared later, when PIN setup completes.
            composable("setup") {
                SetupScreen(
                    onBack = { navController.popBackStack() },
                    onComplete = { navController.navigate(Routes.PD_SPLASH) },
                )
            }

            composable("how_it_works") { HowItWorksScreen(onBack = { navController.popBackStack() }) }
            composable("pd_splash") {
                // As the start destination (PIN setup left unfinished) there is nothing to go
                // back to, so the back button is left out.
                val canGoBack = navController.previousBackStackEntry != null
                // The trailing Unit makes the lambda yield Unit instead of the Boolean that
                // popBackStack returns. canGoBack is read each time this destination composes.
                PDSplashScreen(
                    onBack = if (canGoBack) ({ navController.popBackStack(); Unit }) else null,
                    onContinue = { navController.navigate(Routes.PD_SETUP) },
                )
            }
            composable("pd_manual") { PdManualScreen(onBack = { navController.popBackStack() }) }
            // Registration done: the main shell replaces the whole onboarding stack; unlocking
            // likewise leaves nothing behind the shell.
            composable("pd_setup") { PDSetupScreen(onComplete = {
                    navController.navigate(Routes.CHAT_LIST) { popUpTo(0) { inclusive = true } }
                }) }

            // Unlocking uses the same stack reset as finishing PIN setup, so back from the shell
            // cannot return to the lock screen.
            composable("lock") { LockScreen(onUnlock = {
                    navController.navigate(Routes.CHAT_LIST) { popUpTo(0) { inclusive = true } }
                }) }

            // The main shell (tabs Chats / Calls / Contacts / Groups / Settings).
            // callManager may be null here; it is passed through unchanged.
            composable("chat_list") {
                MainScreenContent(navController, callManager = callManager)
            }
            // These single-purpose screens only pop on back, which returns to whichever screen
            // pushed them.
            composable("create_backup") { CreateBackupScreen(onBack = { navController.popBackStack() }) }
            // Both callbacks only pop, so a finished or abandoned PIN change returns to the screen
            // that opened it.
            composable("change_pin") {
                ChangePinScreen(
                    onBack = { navController.popBackStack() },
                    onComplete = { navController.popBackStack() },
                )
            }
            // Diagnostics, the dialog, the group dialog, invites and the forward picker receive
            // the controller itself and navigate on their own.
            composable("diagnostics") { DiagnosticsScreen(navController) }

            // Destinations with a path argument.
            composable(
                route = "dialog/{contactId}",
                arguments = listOf(navArgument("contactId") { type = NavType.StringType }),
            ) {
                // As with the main shell, callManager is handed on unchanged and may be null.
                DialogScreen(navController, callManager = callManager)
            }
            composable(
                route = "contact_edit/{contactId}",
                arguments = listOf(navArgument("contactId") { type = NavType.StringType }),
            ) {
                // If chat_list is not on the stack, the pop in onDeleted finds no match and leaves
                // the stack unchanged.
                ContactEditScreen(
                    onBack = { navController.popBackStack() },
                    // The deleted contact's dialog is gone too: back to the main shell.
                    onDeleted = { navController.popBackStack(Routes.CHAT_LIST, inclusive = false) },
                )
            }
            composable(
                route = "group_dialog/{groupId}",
                arguments = listOf(navArgument("groupId") { type = NavType.StringType }),
            ) { GroupDialogScreen(navController) }
            composable(
                route = "group_info/{groupId}",
                arguments = listOf(navArgument("groupId") { type = NavType.StringType }),
            ) { entry ->
                val groupId = entry.arguments?.getString("groupId").orEmpty()
                // Tapping a member pushes the one-to-one dialog for that user's id on top of the
                // group info, so back returns here.
                GroupInfoScreen(
                    onBack = { navController.popBackStack() },
                    onAddMember = { navController.navigate(Routes.groupAddMember(groupId)) },
                    onMemberClick = { userId -> navController.navigate(Routes.dialog(userId)) },
                )
            }
            composable(
                route = "group_add_member/{groupId}",
                arguments = listOf(navArgument("groupId") { type = NavType.StringType }),
            ) { GroupAddMemberScreen(onBack = { navController.popBackStack() }) }
            composable("group_create") {
                GroupCreateScreen(
                    onBack = { navController.popBackStack() },
                    onCreated = { groupId ->
                        navController.navigate(Routes.groupDialog(groupId)) {
                            // Popping group_create inclusively swaps the form for the new group's
                            // dialog. A stack of chat_list, group_create becomes chat_list,
                            // group_dialog/<id>, so back skips the form.
                            popUpTo(Routes.GROUP_CREATE) { inclusive = true }
                        }
                    },
                )
            }
            composable("invites") { InvitesScreen(navController) }

            composable("forward_picker") { ForwardPickerScreen(navController) }

            composable("donation") { DonationSplashScreen(onBack = { navController.popBackStack() }) }
            composable("seed_phrase") {
                // The backup brings back the account itself: on to this device's PINs, no new registration.
                SeedPhraseScreen(
                    onBack = { navController.popBackStack() },
                    onRestored = { navController.navigate(Routes.PD_SPLASH) },
                )
            }
            // Compass coordinates are optional query arguments.
            composable(
                route = "compass?lat={lat}&lng={lng}",
                arguments = listOf(
                    navArgument("lat") { type = NavType.StringType; nullable = true; defaultValue = null },
                    navArgument("lng") { type = NavType.StringType; nullable = true; defaultValue = null },
                ),
            ) { entry ->
                CompassScreen(
                    onBack = { navController.popBackStack() },
                    initialLat = entry.arguments?.getString("lat")?.toDoubleOrNull(),
                    initialLng = entry.arguments?.getString("lng")?.toDoubleOrNull(),
                )
            }
            // MainActivity opens this for a ringing call ("incoming_call/<peer id>"); the id is
            // read by CallViewModel as "contactId".
            composable(
                route = "incoming_call/{contactId}",
                arguments = listOf(navArgument("contactId") { type = NavType.StringType }),
            ) { IncomingCallRoute(navController) }
            }
        }
    // The host opens at startDestination, which must be one of the routes above. None of the
    // destinations sets its own transitions, so all of them use these four.
    NavHost(
        navController = navController,
        startDestination = startDestination,
        modifier = modifier,
        enterTransition = enterTransition,
        exitTransition = exitTransition,
        popEnterTransition = popEnterTransition,
        popExitTransition = popExitTransition,
        builder = builder,
    )
    }
}

/**
 * The ringing call of [CallViewModel.contactId]. The route closes itself once the call leaves
 * INCOMING (answered, declined or gone); an answered call goes on in the call overlay.
 */
@Composable
private fun IncomingCallRoute(
    navController: NavHostController,
    viewModel: CallViewModel = hiltViewModel(),
) {
    // Each view-model flow becomes Compose state, so the screen recomposes on every new name,
    // avatar, flag, video mode or call state.
    val name by viewModel.contactName.collectAsState()
    val photoUrl by viewModel.contactAvatarUri.collectAsState()
    val shielded by viewModel.contactShielded.collectAsState()
    val deleted by viewModel.contactDeleted.collectAsState()
    val isVideo by viewModel.isVideo.collectAsState()
    val state by viewModel.callState.collectAsState()
    // callState starts as IDLE before the manager's value arrives, so the route only closes on
    // a change after INCOMING was seen.
    var ringing by remember { mutableStateOf(false) }
    // The effect restarts on every change of state. With IDLE and ringing still false it does
    // nothing; INCOMING sets ringing; any later non-INCOMING state then pops this destination and
    // everything above it. ringing is remembered only while this route is composed, so it starts
    // false again each time the route is opened.
    LaunchedEffect(state) {
        if (state == CallManager.CallState.INCOMING) ringing = true
        else if (ringing) navController.popBackStack("incoming_call/{contactId}", inclusive = true)
    }
    // Accept, decline and minimize only call the view model. Leaving the screen is left to the
    // effect above, which reacts to the resulting state change.
    CallIncomingScreen(
        contactName = name,
        contactId = viewModel.contactId,
        contactPhotoUrl = photoUrl,
        contactShielded = shielded,
        contactDeleted = deleted,
        isVideo = isVideo,
        onAccept = { viewModel.acceptCall() },
        onDecline = { viewModel.endCall() },
        onMinimize = { viewModel.minimize() },
    )
}
