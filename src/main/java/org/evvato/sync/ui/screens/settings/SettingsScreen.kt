/*
 * Builds the settings screen as one scrollable column of sections and routes each section's edits
 * to SettingsViewModel, whose flows supply the values shown. Work that stays in the UI, such as
 * the update download, share preparation and locale switching, is driven by local state flags.
 * Those flags also control the delete-account, own-QR and QR-scanner dialogs, which are drawn
 * outside the column. Actions that belong to the host, such as navigation, locking and
 * post-deletion handling, come in as callbacks; most are optional, and a null callback either
 * hides its row or makes the action do nothing.
 */
package org.evvato.sync.ui.screens.settings

import android.app.Activity
import android.content.ContextWrapper
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import kotlinx.coroutines.launch
import org.evvato.sync.LocaleManager
import org.evvato.sync.R
import org.evvato.sync.ui.components.DonationBanner
import org.evvato.sync.ui.components.QrDisplayDialog
import org.evvato.sync.ui.components.QrProtocol
import org.evvato.sync.ui.components.QrScannerDialog
import org.evvato.sync.ui.screens.settings.components.DeleteAccountConfirmDialog
import org.evvato.sync.ui.screens.settings.components.SettingsRow
import org.evvato.sync.ui.screens.settings.sections.AccountSection
import org.evvato.sync.ui.screens.settings.sections.ActionsSection
import org.evvato.sync.ui.screens.settings.sections.AppLockSection
import org.evvato.sync.ui.screens.settings.sections.ConnectionSection
import org.evvato.sync.ui.screens.settings.sections.LanguageSection
import org.evvato.sync.ui.screens.settings.sections.NotificationsSection
import org.evvato.sync.ui.screens.settings.sections.ProtectionSection
import org.evvato.sync.ui.screens.settings.sections.ProxySection
import org.evvato.sync.ui.screens.settings.sections.SecuritySection
import org.evvato.sync.ui.screens.settings.sections.SettingsFooter
import org.evvato.sync.ui.screens.settings.sections.StorageSection
import org.evvato.sync.ui.screens.settings.sections.ThemeSection
import org.evvato.sync.ui.theme.LocalBottomContentPadding
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.util.ApkUpdateInstaller

/**
 * A null onOpenDiagnostics hides the diagnostics row. A null onChangePin, onCreateBackup, onLock
 * or onAccountDeleted leaves its action wired but inert, because each is called with ?.invoke().
 */
@Composable
fun SettingsScreen(
    onOpenInvites: () -> Unit,
    onOpenHowItWorks: (() -> Unit)? = null,
    onCreateBackup: (() -> Unit)? = null,
    onChangePin: (() -> Unit)? = null,
    onLock: (() -> Unit)? = null,
    onAccountDeleted: (() -> Unit)? = null,
    onOpenDiagnostics: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    topContentPadding: Dp = 0.dp,
    viewModel: SettingsViewModel = hiltViewModel(),
) {
    // Each collectAsState recomposes the screen whenever the matching view model flow emits a new
    // value.
    val state by viewModel.state.collectAsState()
    val isDeleting by viewModel.isDeleting.collectAsState()
    val deleteError by viewModel.deleteError.collectAsState()
    val isPrimary by viewModel.isPrimary.collectAsState()
    val context = LocalContext.current
    // These flags are plain remember state, so they survive recomposition but not the screen
    // leaving composition or the Activity being recreated.
    var sharePreparing by remember { mutableStateOf(false) }
    var updateDownloading by remember { mutableStateOf(false) }
    var updateProgress by remember { mutableStateOf(0) }
    var showDeleteConfirmDialog by remember { mutableStateOf(false) }
    // This scope is tied to the composition, so the download and share jobs launched in it are
    // cancelled when the screen leaves.
    val shareScope = rememberCoroutineScope()
    var showMyQr by remember { mutableStateOf(false) }
    var showQrScanner by remember { mutableStateOf(false) }

    // Закрываем свой QR по сигналу из ViewModel
    LaunchedEffect(Unit) {
        // The collector runs for as long as the screen is composed, and every emission hides the
        // user's own QR dialog whatever its current state.
        viewModel.closeMyQr.collect { showMyQr = false }
    }
    LaunchedEffect(Unit) {
        // The update check runs once when the screen enters composition, so updateAvailable and
        // latestVersion are current before the user taps anything. It runs again on each tap of
        // the check button. The storage figures are counted afresh each time the screen is shown.
        viewModel.refreshUpdateCheck()
        viewModel.calculateStorageStats()
    }
    val storageStats by viewModel.storageStats.collectAsState()
    val scheme = MaterialTheme.colorScheme
    // This extra inset is added to the settings bottom spacing, so the last rows can scroll clear
    // of whatever the inset accounts for.
    val bottomPadding = LocalBottomContentPadding.current

    // The padding modifiers come after verticalScroll, so the padding is part of the scrolled
    // content and moves with it rather than staying fixed. With the default topContentPadding of
    // 0.dp, the top gap is just Spacing.settingsTop.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Spacing.screenHorizontal)
            .padding(top = topContentPadding + Spacing.settingsTop, bottom = Spacing.settingsBottom + bottomPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // §01 Профиль
        AccountSection(
            nickname = state.nickname,
            avatarUri = state.avatarUri,
            onSaveProfile = viewModel::saveProfile,
            onOpenInvites = onOpenInvites,
            onShowMyQr = { showMyQr = true },
            onShowQrScanner = { showQrScanner = true },
        )

        // §◆02 Уведомления
        NotificationsSection(
            soundMode = state.soundMode,
            onSoundModeChange = viewModel::setSoundMode,
        )

        // §◆03 Тема
        ThemeSection(
            themeMode = state.themeMode,
            onThemeModeChange = viewModel::setThemeMode,
        )

        // §◆04 Блокировка приложения
        AppLockSection(
            delayMs = state.appLockDelayMs,
            onDelayChange = viewModel::setAppLockDelayMs,
        )

        // §◆05 Связь
        ConnectionSection()

        // §◆09 Диагностика (опционально)
        if (onOpenDiagnostics != null) {
            // The row is built only when a diagnostics callback exists, and that callback is
            // passed straight through as the click handler.
            SettingsRow(
                label = stringResource(R.string.diagnostics_settings_row).uppercase(),
                onClick = onOpenDiagnostics,
                labelColor = PhantomTheme.colors.orange,
                accentColor = PhantomTheme.colors.orange,
                accentBarWidth = 2.dp,
            )
        }

        // §◆10 Прокси
        ProxySection(
            proxyEnabled = state.proxyEnabled,
            proxyType = state.proxyType,
            proxyAddress = state.proxyAddress,
            proxyPort = state.proxyPort,
            proxyUsername = state.proxyUsername,
            proxyPassword = state.proxyPassword,
            onToggleEnabled = viewModel::setProxyEnabled,
            onTypeChange = viewModel::setProxyType,
            onAddressChange = viewModel::setProxyAddress,
            onPortChange = viewModel::setProxyPort,
            onUsernameChange = viewModel::setProxyUsername,
            onPasswordChange = viewModel::setProxyPassword,
        )

        // Collecting here, inside the column, still recomposes the whole SettingsScreen body when
        // the protection status changes.
        val protectionStatus by viewModel.protectionStatus.collectAsState()
        ProtectionSection(status = protectionStatus)

        // §◆06 Хранилище
        val stats = storageStats
        // The section receives the view model's formatter and wipe handlers directly. The figures
        // it shows are whatever calculateStorageStats last produced.
        StorageSection(
            stats = stats,
            formatBytes = viewModel::formatBytes,
            onWipeImages = viewModel::wipeImages,
            onWipeDocuments = viewModel::wipeDocuments,
            onWipeVoice = viewModel::wipeVoice,
        )

        // Язык (не в §◆, отдельный блок)
        LanguageSection(
            language = state.language,
            onLanguageSelect = { lang ->
                viewModel.setLanguage(lang)
                // Применяем немедленно к текущей Activity
                val activity = context.let { c ->
                    var ctx = c
                    // LocalContext may be a chain of wrappers. The loop follows baseContext until
                    // it reaches an Activity or a context that is not a wrapper, and yields null
                    // if no Activity is found.
                    while (ctx is ContextWrapper && ctx !is Activity) ctx = ctx.baseContext
                    ctx as? Activity
                }
                if (activity != null) {
                    // The language is stored through the view model first and then applied to the
                    // running Activity. When no Activity was found, only the stored choice
                    // changes.
                    LocaleManager.applyLocale(activity, lang)
                }
            },
        )

        // §◆07 Защита (Background Connection + Boot Start для primary)
        SecuritySection(
            backgroundConnection = state.backgroundConnection,
            bootStart = state.bootStart,
            onBackgroundConnectionChanged = viewModel::setBackgroundConnection,
            onBootStartChanged = viewModel::setBootStart,
            onOpenHowItWorks = onOpenHowItWorks,
            onChangePin = { onChangePin?.invoke() },
            isPrimary = isPrimary,
        )

        val updateAvailable by viewModel.updateAvailable.collectAsState()
        val latestVersion by viewModel.latestVersion.collectAsState()

        ActionsSection(
            sharePreparing = sharePreparing,
            deleteError = deleteError,
            updateAvailable = updateAvailable,
            latestVersion = latestVersion,
            updateDownloading = updateDownloading,
            updateProgress = updateProgress,
            onDownloadUpdate = {
                viewModel.refreshUpdateCheck()
                when {
                    // This branch comes first, so repeated taps during a download start nothing
                    // new. refreshUpdateCheck still runs on every tap because it sits before the
                    // when.
                    updateDownloading -> { /* уже качаем */ }
                    // Without install permission, the code shows a hint and opens the
                    // unknown-sources screen, and no download starts, so the user has to tap again
                    // afterwards. runCatching discards any exception thrown by startActivity.
                    !ApkUpdateInstaller.canInstall(context) -> {
                        Toast.makeText(
                            context,
                            context.getString(R.string.update_allow_install_hint),
                            Toast.LENGTH_LONG,
                        ).show()
                        // The result of runCatching is ignored, so a failure to open the settings
                        // screen leaves only the toast visible.
                        runCatching {
                            context.startActivity(ApkUpdateInstaller.unknownSourcesIntent(context))
                        }
                    }
                    else -> {
                        // Both flags are set before launching, so the progress UI appears from
                        // zero at once. The callback feeds progress values in, and also resets
                        // updateDownloading once downloadApkUpdate returns.
                        updateDownloading = true
                        updateProgress = 0
                        shareScope.launch { downloadApkUpdate(context, viewModel) { p -> updateProgress = p }.also { updateDownloading = false } }
                    }
                }
            },
            onCreateBackup = { onCreateBackup?.invoke() },
            onShare = {
                if (!sharePreparing) {
                    // The flag is raised synchronously, so a second tap before the coroutine
                    // starts is rejected by the check above. prepareShare then reports the flag's
                    // later value through its callback.
                    sharePreparing = true
                    shareScope.launch { prepareShare(context) { sharePreparing = it } }
                }
            },
            onLock = { onLock?.invoke() },
            onDeleteClick = { showDeleteConfirmDialog = true },
        )

        // Баннер пожертвований — только если есть адрес
        state.donationAddress?.let { address ->
            Spacer(Modifier.height(24.dp))
            // The spacer and the banner are composed only when the state holds a non-null donation
            // address.
            DonationBanner(address = address)
        }

        // Footer
        SettingsFooter()
    }

    // Диалог подтверждения удаления аккаунта
    if (showDeleteConfirmDialog) {
        // The dialog reads isDeleting and deleteError live, so it can show progress and errors
        // while it stays open.
        DeleteAccountConfirmDialog(
            isDeleting = isDeleting,
            deleteError = deleteError,
            onConfirm = {
                viewModel.deleteAccount {
                    // The dialog is closed, and the host told, only inside the callback handed to
                    // deleteAccount. Dismissing it instead also clears the error, so reopening the
                    // dialog starts with no stale message.
                    showDeleteConfirmDialog = false
                    onAccountDeleted?.invoke()
                }
            },
            onDismiss = {
                showDeleteConfirmDialog = false
                viewModel.clearDeleteError()
            },
        )
    }

    // Свой QR: userId + nickname
    if (showMyQr) {
        // Copying into locals lets the null and empty checks smart-cast userId for the
        // encodeContact call.
        val userId = state.userId
        val nickname = state.nickname
        // If the userId or nickname is missing, nothing is drawn but showMyQr stays true, so the
        // dialog appears as soon as both values arrive in state.
        if (!userId.isNullOrEmpty() && nickname.isNotEmpty()) {
            QrDisplayDialog(
                title = stringResource(R.string.qr_my_code),
                data = QrProtocol.encodeContact(userId, nickname),
                subtitle = nickname,
                onDismiss = { showMyQr = false },
            )
        }
    }

    // Сканер QR: добавляем контакт из отсканированного кода
    if (showQrScanner) {
        // The scanner is closed before the result is decoded, so exactly one scan is handled per
        // opening. Decoded values other than a contact are dropped without any message.
        QrScannerDialog(
            onScanned = { raw ->
                showQrScanner = false
                when (val qr = QrProtocol.decode(raw)) {
                    is QrProtocol.QrData.Contact -> {
                        // Only the userId and nickname taken from the decoded contact are passed
                        // on. Adding the contact is left entirely to the view model.
                        viewModel.addContactFromQr(qr.userId, qr.nickname)
                    }
                    else -> Unit
                }
            },
            onDismiss = { showQrScanner = false },
        )
    }
}
