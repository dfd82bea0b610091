/*
 * Builds the main screen's content by turning each MainScreen callback into a navigation action on
 * the NavHostController, or into an outgoing call request on the CallManager. Each lambda is
 * wrapped in remember, keyed on the object it captures, so MainScreen gets the same instances
 * across recompositions and fresh ones only when that controller or manager changes.
 */
package org.evvato.sync.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import org.evvato.sync.call.CallManager
import org.evvato.sync.ui.screens.main.MainScreen

/**
 * Extracted composable for the main screen route content.
 */
@Composable
internal fun AnimatedContentScope.MainScreenContent(
    navController: NavHostController,
    callManager: CallManager?
) {
    // The route string comes from Routes.dialog, which builds it from the given id.
    val onDialog = remember(navController) { { id: String -> navController.navigate(Routes.dialog(id)) } }
    val onGroupDialog = remember(navController) { { id: String -> navController.navigate(Routes.groupDialog(id)) } }
    val onInvites = remember(navController) { { navController.navigate("invites") } }
    // This goes to the same "invites" route as onInvites, but as its own lambda instance.
    val onInvitesFromChats = remember(navController) { { navController.navigate("invites") } }
    val onGroupCreate = remember(navController) { { navController.navigate("group_create") } }
    val onHowItWorks = remember(navController) { { navController.navigate("how_it_works") } }
    val onCreateBackup = remember(navController) { { navController.navigate("create_backup") } }
    val onChangePin = remember(navController) { { navController.navigate("change_pin") } }
    // popUpTo(0) with inclusive = true clears the whole back stack, so pressing back cannot return
    // to the main screen.
    val onWelcome = remember(navController) { { navController.navigate("welcome") { popUpTo(0) { inclusive = true } } } }
    val onLock = remember(navController) { { navController.navigate("lock") { popUpTo(0) { inclusive = true } } } }
    val onDiagnostics = remember(navController) { { navController.navigate("diagnostics") } }
    // A null callManager makes call taps do nothing.
    val onCall = remember(callManager) { { contactId: String ->
        callManager?.requestOutgoing(contactId, "", isVideo = false)
        // The explicit Unit makes the lambda return Unit whatever requestOutgoing returns.
        Unit
    }}
    val onVideoCall = remember(callManager) { { contactId: String ->
        callManager?.requestOutgoing(contactId, "", isVideo = true)
        Unit
    }}
    MainScreen(
        onOpenDialog = onDialog,
        onOpenGroupDialog = onGroupDialog,
        onOpenInvites = onInvites,
        // Contacts are added by redeeming a friend's invite code.
        onAddContact = onInvitesFromChats,
        onCreateGroup = onGroupCreate,
        onOpenHowItWorks = onHowItWorks,
        onCreateBackup = onCreateBackup,
        onChangePin = onChangePin,
        onAccountDeleted = onWelcome,
        onLock = onLock,
        onOpenDiagnostics = onDiagnostics,
        onStartCall = onCall,
        onStartVideoCall = onVideoCall
    )
}
