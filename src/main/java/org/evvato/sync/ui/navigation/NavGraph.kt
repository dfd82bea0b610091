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
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import org.evvato.sync.call.CallManager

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
    // The provider wraps the whole NavHost so every destination can read LocalCompassLauncher and
    // open the compass without holding the NavController.
    CompositionLocalProvider(LocalCompassLauncher provides compassLauncher) {
    // Screen slide + fade scene transition: 200 ms enter/exit with a small
    // horizontal offset.
    val enterTransition: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition = remember {
        {
            // The slide starts a quarter of the full width to the right, e.g. 270 px on a 1080 px
            // wide host, while fading in over the same 200 ms.
            fadeIn(animationSpec = tween(200), initialAlpha = 0f) +
                slideInHorizontally(animationSpec = tween(200)) { it / 4 }
        }
    }
    // A forward exit only fades, with no slide, so the incoming screen's slide is the only motion.
    val exitTransition: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition = remember {
        {
            fadeOut(animationSpec = tween(200), targetAlpha = 0f)
        }
    }
    // Back navigation mirrors forward entry: the revealed screen slides in from the left by a
    // quarter width, e.g. from -270 px on a 1080 px wide host.
    val popEnterTransition: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition = remember {
        {
            fadeIn(animationSpec = tween(200), initialAlpha = 0f) +
                slideInHorizontally(animationSpec = tween(200)) { -it / 4 }
        }
    }
    // A popped screen fades and slides right by a quarter width, the reverse of its entry.
    val popExitTransition: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition = remember {
        {
            fadeOut(animationSpec = tween(200), targetAlpha = 0f) +
                slideOutHorizontally(animationSpec = tween(200)) { it / 4 }
        }
    }

    // Remembered per navController and callManager, so passing a different CallManager rebuilds
    // the graph and the chat list and dialog screens receive the current one instead of a stale
    // capture.
    val builder: NavGraphBuilder.() -> Unit = remember(navController, callManager) {
            {
            composable("welcome") { WelcomeScreen(navController) }
            composable("invite_entry") { InviteEntryScreen(navController) }
            composable("setup") { SetupScreen(navController) }

            composable("how_it_works") { HowItWorksScreen(navController) }
            composable("pd_splash") { PdSplashScreen(navController) }
            composable("pd_manual") { PdManualScreen(navController) }
            composable("pd_setup") { PdSetupScreen(navController) }

            composable("lock") { LockScreen(navController) }

            // callManager may be null here; it is passed through unchanged.
            composable("chat_list") {
                ChatListScreen(navController, callManager = callManager)
            }
            composable("create_backup") { CreateBackupScreen(navController) }
            composable("change_pin") { ChangePinScreen(navController) }
            composable("diagnostics") { DiagnosticsScreen(navController) }

            // Destinations with a path argument.
            composable(
                route = "dialog/{contactId}",
                arguments = listOf(navArgument("contactId") { type = NavType.StringType }),
            ) {
                // This is the only argument destination that receives callManager.
                DialogScreen(navController, callManager = callManager)
            }
            composable(
                route = "contact_edit/{contactId}",
                arguments = listOf(navArgument("contactId") { type = NavType.StringType }),
            ) { ContactEditScreen(navController) }
            composable(
                route = "group_dialog/{groupId}",
                arguments = listOf(navArgument("groupId") { type = NavType.StringType }),
            ) { GroupDialogScreen(navController) }
            composable(
                route = "group_info/{groupId}",
                arguments = listOf(navArgument("groupId") { type = NavType.StringType }),
            ) { GroupInfoScreen(navController) }
            // The groupId path segment is required; the route does not match without it.
            composable(
                route = "group_add_member/{groupId}",
                arguments = listOf(navArgument("groupId") { type = NavType.StringType }),
            ) { GroupAddMemberScreen(navController) }
            composable("group_create") { GroupCreateScreen(navController) }
            composable("invites") { InvitesScreen(navController) }

            composable("forward_picker") { ForwardPickerScreen(navController) }

            composable("donation") { DonationScreen(navController) }
            composable("seed_phrase") { SeedPhraseScreen(navController) }
            // Compass coordinates are optional query arguments.
            composable(
                route = "compass?lat={lat}&lng={lng}",
                arguments = listOf(
                    navArgument("lat") { type = NavType.StringType; nullable = true; defaultValue = null },
                    navArgument("lng") { type = NavType.StringType; nullable = true; defaultValue = null },
                ),
            ) { CompassScreen(navController) }
            }
        }
    // startDestination has to be one of the routes registered in builder, such as "welcome" or
    // "lock".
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
