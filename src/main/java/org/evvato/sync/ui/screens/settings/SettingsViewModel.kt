/*
 * Backs the settings screen. Persisted preferences from SettingsRepository are exposed as one
 * combined State flow, and a protection indicator is built from the tunnel engine, WebSocket and
 * VPN flows. Storage statistics come from the attachment JSON stored with messages, plus any
 * unreferenced files in the images directory. The wipe methods delete attachment files before the
 * message rows that hold their paths, then recount storage. Contact linking pulls a profile and
 * avatar from the server and notifies the contact over the WebSocket. Logout and account deletion
 * share one wipe sequence bracketed by WipeGuard, then relaunch MainActivity and exit the process.
 */
package org.evvato.sync.ui.screens.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import org.json.JSONArray
import org.json.JSONObject
import org.evvato.sync.LocaleManager
import org.evvato.sync.MainActivity
import org.evvato.sync.crypto.pin.WipeGuard
import org.evvato.sync.data.repository.AppMode
import org.evvato.sync.data.repository.AuthRepository
import org.evvato.sync.data.repository.ContactRepository
import org.evvato.sync.data.repository.DatabaseRepository
import org.evvato.sync.data.repository.SessionState
import org.evvato.sync.data.repository.SettingsRepository
import org.evvato.sync.data.repository.StorageRepository
import org.evvato.sync.network.api.SyncApi
import org.evvato.sync.network.api.dto.UploadAvatarRequest
import org.evvato.sync.network.tunnel.VpnDetector
import org.evvato.sync.network.tunnel.XrayEngine
import org.evvato.sync.network.ws.WsEvent
import org.evvato.sync.network.ws.WsManager
import org.evvato.sync.network.ws.WsServiceManager
import org.evvato.sync.update.UpdateChecker
import retrofit2.HttpException

@HiltViewModel
class SettingsViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val settingsRepository: SettingsRepository,
    private val authRepository: AuthRepository,
    private val syncApi: SyncApi,
    private val databaseRepository: DatabaseRepository,
    internal val storageRepository: StorageRepository,
    private val wsManager: WsManager,
    private val contactRepository: ContactRepository,
    private val xrayEngine: XrayEngine,
    private val updateChecker: UpdateChecker,
    private val sessionState: SessionState,
) : ViewModel() {

    val updateAvailable = updateChecker.updateAvailable
    val latestVersion = updateChecker.latestVersion

    /**
     * Upstream is collected only while subscribed and stops 5 seconds after the last collector
     * leaves; until the first app mode arrives the value is false.
     */
    val isPrimary: StateFlow<Boolean> = sessionState.appMode
        .map { it == AppMode.PRIMARY }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    /**
     * Written only by calculateStorageStats; every count and size stays at zero until the screen
     * requests a count.
     */
    internal val _storageStats = MutableStateFlow(StorageStats())
    val storageStats: StateFlow<StorageStats> = _storageStats.asStateFlow()

    /**
     * Service Protection indicator state. Combines the xray engine state,
     * the shared WebSocket connection state, and the system VPN detection
     * so the user has a glanceable read on whether the active transport is
     * shielded and what (if anything) is bypassing it.
     *
     * Computed reactively by [ProtectionStatusCalculator]: VPN events flip BYPASSED immediately,
     * a WS drop under a READY engine flips DEGRADED. BYPASSED takes priority over a healthy engine state.
     */
    val protectionStatus: StateFlow<ProtectionStatus> = combine(
        xrayEngine.state,
        wsManager.connected,
        VpnDetector.vpnActive,
    ) { engine, wsConnected, vpnActive ->
        ProtectionStatusCalculator().calculate(engine, wsConnected, vpnActive)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, ProtectionStatus.DOWN)

    enum class ProtectionStatus { PROTECTED, BYPASSED, DEGRADED, DOWN }

    /**
     * Counts are per attachment entry plus unreferenced image files, not per message; sizes are in
     * bytes.
     */
    data class StorageStats(
        val imageCount: Int = 0,
        val imageSize: Long = 0L,
        val documentCount: Int = 0,
        val documentSize: Long = 0L,
        val voiceCount: Int = 0,
        val voiceSize: Long = 0L,
    ) {
        /**
         * Sum of the three byte totals, e.g. 1000 image bytes, 2000 document bytes and 500 voice
         * bytes give 3500.
         */
        val totalSize: Long get() = imageSize + documentSize + voiceSize
    }

    // The storage figures are counted by SettingsScreen each time it is shown (calculateStorageStats).
    init {
        // Runs once when the view model is created; a stored address reaches the UI through the
        // donationAddress flow that feeds state.
        fetchDonationAddress()
    }

    /**
     * updateAvailable and latestVersion above are flows of the same checker this delegates to.
     */
    fun downloadUpdateUrl(): String = updateChecker.downloadUrl()

    /**
     * One-shot re-check for an available update.
     */
    fun refreshUpdateCheck() {
        viewModelScope.launch { updateChecker.checkOnce() }
    }

    /**
     * Errors of any kind are swallowed. The stored address is overwritten only when the server
     * reports the feature enabled and supplies a non-blank usdtTrc20 value, so a disabled or empty
     * response leaves the earlier value in place.
     */
    private fun fetchDonationAddress() {
        viewModelScope.launch {
            try {
                val response = syncApi.getDonationAddress()
                if (response.enabled && !response.usdtTrc20.isNullOrBlank()) {
                    settingsRepository.setDonationAddress(response.usdtTrc20)
                }
            } catch (e: Exception) {
                // Silently ignore
            }
        }
    }

    /**
     * Counts come from attachment metadata rather than the disk alone: each stored attachment JSON
     * row is parsed, sizes are looked up through resolveFileSize, and images-directory files no
     * image attachment references are added on top. The pass runs on the IO dispatcher and
     * replaces _storageStats in one assignment, so observers never see a partial count.
     */
    fun calculateStorageStats() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                val imagesDir = File(appContext.filesDir, "images")
                // A missing directory makes listFiles return null, which becomes an empty list, so
                // no unreferenced images are counted.
                val imageFiles = imagesDir.listFiles()?.filter { it.isFile } ?: emptyList()
                
                // Parse messages to find referenced attachments
                var totalImageSize = 0L
                var totalImageCount = 0
                var totalDocumentSize = 0L
                var totalDocumentCount = 0
                var totalVoiceSize = 0L
                var totalVoiceCount = 0

                // Holds image URIs with any query string removed; used below to decide which files
                // in the images directory are unreferenced.
                val knownImages = mutableSetOf<String>()

                val jsons = storageRepository.getAllAttachmentJsons()
                for (json in jsons) {
                    try {
                        // A row is either a JSON array of attachments or a single object. An
                        // object is wrapped in a one-element array, and a row that is neither is
                        // skipped with continue.
                        val arr = try { JSONArray(json) } catch (e: Exception) {
                            // It might be a single object instead of an array
                            try { JSONArray().put(JSONObject(json)) } catch (e2: Exception) { continue }
                        }
                        for (i in 0 until arr.length()) {
                            val obj = arr.getJSONObject(i)
                            val type = obj.optString("type")
                            val uri = obj.optString("dataUri", "")
                            when (type) {
                                "image" -> {
                                    // Images with a blank dataUri are neither counted nor sized.
                                    // Documents and voice notes are counted even with a blank URI
                                    // and then just add no size.
                                    if (uri.isNotBlank()) {
                                        knownImages.add(uri.substringBefore("?"))
                                        totalImageCount++
                                        totalImageSize += resolveFileSize(uri)
                                    }
                                }
                                "document" -> {
                                    totalDocumentCount++
                                    if (uri.isNotBlank()) totalDocumentSize += resolveFileSize(uri)
                                }
                                "voice" -> {
                                    totalVoiceCount++
                                    if (uri.isNotBlank()) totalVoiceSize += resolveFileSize(uri)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Ignore parse errors
                    }
                }

                // Add orphan images
                val unknownImages = mutableListOf<File>()
                // A file counts as unreferenced when its name is not a substring of any known
                // image URI. The test is a plain substring match on the file name, so a.jpg
                // matches a URI ending in /images/a.jpg.
                for (f in imageFiles) {
                    if (!knownImages.any { it.contains(f.name) }) {
                        unknownImages.add(f)
                    }
                }

                // Unreferenced images add to both the image count and the image size, using their
                // on-disk length; document and voice totals come only from the parsed metadata.
                _storageStats.value = StorageStats(
                    imageCount = totalImageCount + unknownImages.size,
                    imageSize = totalImageSize + unknownImages.sumOf { it.length() },
                    documentCount = totalDocumentCount,
                    documentSize = totalDocumentSize,
                    voiceCount = totalVoiceCount,
                    voiceSize = totalVoiceSize,
                )
            }
        }
    }

    internal fun resolveFileSize(uri: String): Long {
        if (uri.isBlank()) return 0L
        return try {
            val cleanUri = uri.substringBefore("?")
            val parsed = Uri.parse(cleanUri)
            if (parsed.scheme == "content") {
                // openFileDescriptor may return null, which yields 0; use closes the descriptor
                // after statSize is read.
                appContext.contentResolver.openFileDescriptor(parsed, "r")?.use { it.statSize } ?: 0L
            } else {
                val path = parsed.path ?: return 0L
                val f = File(path)
                if (f.exists()) f.length() else 0L
            }
        } catch (e: Exception) {
            0L
        }
    }

    /**
     * Files are deleted using the paths in the attachment rows before those rows are removed. The
     * images directory is then emptied of its remaining files, including ones no row referenced.
     */
    fun wipeImages() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                deleteAttachmentFiles("image")
                storageRepository.deleteImageMessages()
                File(appContext.filesDir, "images").listFiles()?.forEach { it.delete() }
            }
            // Runs after the IO block returns, so the recount sees the deletions;
            // calculateStorageStats launches its own coroutine and returns at once.
            calculateStorageStats()
        }
    }

    /**
     * Same order as wipeImages, but with no directory sweep, so only files referenced by document
     * rows are removed.
     */
    fun wipeDocuments() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                deleteAttachmentFiles("document")
                storageRepository.deleteDocumentMessages()
            }
            calculateStorageStats()
        }
    }

    fun wipeVoice() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                deleteAttachmentFiles("voice")
                storageRepository.deleteVoiceMessages()
            }
            calculateStorageStats()
        }
    }

    /**
     * Walks every attachment JSON row with the same array-or-object parsing as
     * calculateStorageStats and deletes the local file of each attachment whose type matches
     * exactly. Only the URI's path is used, so every URI is treated as a file path. A row that
     * fails to parse or throws is skipped without stopping the loop. Callers run this before
     * deleting the message rows, because it reads the paths from those rows.
     */
    private suspend fun deleteAttachmentFiles(type: String) {
        val json = storageRepository.getAllAttachmentJsons()
        for (row in json) {
            try {
                val arr = try { JSONArray(row) } catch (e: Exception) {
                    try { JSONArray().put(JSONObject(row)) } catch (e2: Exception) { continue }
                }
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    if (obj.optString("type") == type) {
                        val uri = obj.optString("dataUri", "")
                        if (uri.isNotBlank()) {
                            val path = Uri.parse(uri.substringBefore("?")).path
                            if (path != null) {
                                val f = File(path)
                                if (f.exists()) f.delete()
                            }
                        }
                    }
                }
            } catch (e: Exception) { }
        }
    }

    /**
     * Uses 1024-based units with one decimal place: 1536 gives "1.5 KB", 1048576 gives "1.0 MB",
     * and zero or negative input gives "0 B". format uses the default locale, so the decimal
     * separator can vary.
     */
    fun formatBytes(bytes: Long): String {
        return when {
            bytes <= 0 -> "0 B"
            bytes < 1024 -> "$bytes B"
            bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
            bytes < 1024 * 1024 * 1024 -> "%.1f MB".format(bytes / (1024.0 * 1024.0))
            else -> "%.1f GB".format(bytes / (1024.0 * 1024.0 * 1024.0))
        }
    }

    // ── Listen for contact_linked_by from contacts ──
    internal val _closeMyQr = MutableSharedFlow<Unit>(extraBufferCapacity = 4)
    /**
     * The four-slot extra buffer lets emitters hand over up to four signals without suspending
     * while a collector is slow.
     */
    val closeMyQr = _closeMyQr.asSharedFlow()

    init {
        // A contact that scanned our QR: sync their profile and close our QR (WsEventCollector).
        viewModelScope.launch {
            // The collection lives as long as viewModelScope, so events are handled only while
            // this view model exists.
            wsManager.events.collect(WsEventCollector(this@SettingsViewModel))
        }
    }

    /** Fetch contact's nickname + avatar from server and persist locally. */
    internal suspend fun syncContactProfile(userId: String) {
        // Every failure, network or file, is swallowed, so callers such as addContactFromQr carry
        // on even when the profile or avatar could not be fetched.
        try {
            // 1. Profile (nickname + has_avatar)
            val profile = syncApi.getUserProfile(userId)
            // The server nickname replaces whatever was stored, including a nickname taken from a
            // scanned QR code.
            contactRepository.insertOrUpdateNickname(userId, profile.nickname, true)
            contactRepository.setDeleted(userId, profile.is_deleted)

            // 2. Avatar (raw bytes → local file)
            if (profile.has_avatar) {
                val resp = syncApi.downloadAvatar(userId)
                if (resp.isSuccessful) {
                    val bytes = resp.body()?.bytes()
                    if (bytes != null && bytes.isNotEmpty()) {
                        val dir = File(appContext.filesDir, "avatars").also { it.mkdirs() }
                        val file = File(dir, "$userId.jpg")
                        // The avatar is written only when the canonical file sits directly in the
                        // avatars directory. A userId that canonicalizes elsewhere, e.g. one
                        // containing a separator or "..", is skipped, and no avatar URI is stored.
                        if (file.canonicalFile.parentFile == dir.canonicalFile) {
                            file.writeBytes(bytes)
                            // Stored as a file: URI, the form that resolveFileSize and
                            // broadcastAvatar turn back into a path.
                            contactRepository.setAvatarUri(userId, file.toURI().toString())
                        }
                    }
                }
            }
        } catch (_: Exception) {
            // Profile fetch failed
        }
    }

    /** Called after a successful QR scan: add the contact to the local DB,
     *  pull its profile from the server and send a "contact_link_notify"
     *  command to the new contact. */
    fun addContactFromQr(userId: String, nickname: String) {
        // The steps run in order in one coroutine. The scanned nickname is stored first, so the
        // contact exists even if the server is unreachable, and syncContactProfile may then
        // override it. Because that call swallows its errors, the link notification is still sent.
        viewModelScope.launch {
            contactRepository.insertOrUpdateNickname(userId, nickname, true)
            // Pull contact profile (nickname override + avatar) from server
            syncContactProfile(userId)
            wsManager.send("contact_link_notify", mapOf(
                "to" to userId
            ))
        }
    }

    /**
     * Both values are persisted before any broadcast; a null avatar URI is stored as null and
     * nothing is sent.
     */
    fun saveProfile(nickname: String, avatarUri: String?) {
        viewModelScope.launch {
            settingsRepository.setNickname(nickname)
            settingsRepository.setAvatarUri(avatarUri)
            // Broadcast base64 avatar via WebSocket
            if (avatarUri != null) {
                broadcastAvatar(avatarUri)
            }
        }
    }

    /**
     * Reads the avatar file into a JPEG data URI (Base64 with no line breaks) and sends it over
     * the WebSocket at once, then uploads the same data URI to the server in a separate coroutine.
     * A URI without a path, a missing file or any exception before the send returns silently;
     * upload failures are only logged.
     */
    private fun broadcastAvatar(avatarUri: String) {
        try {
            val cleanUri = avatarUri.substringBefore("?")
            val parsed = Uri.parse(cleanUri)
            val path = parsed.path ?: return
            val file = File(path)
            if (!file.exists()) return

            // Convert to base64 data URI
            val bytes = file.readBytes()
            val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
            val dataUri = "data:image/jpeg;base64,$b64"

            // Send avatar over the WebSocket as JSON payload
            wsManager.send("avatar_update", mapOf(
                "avatar" to dataUri
            ))

            // Upload avatar to server so other contacts can fetch it
            viewModelScope.launch {
                try {
                    syncApi.uploadAvatar(UploadAvatarRequest(dataUri))
                } catch (e: Exception) {
                    Log.w("SettingsVM", "Avatar upload failed: ${e.message}")
                }
            }
        } catch (_: Exception) {
            // Silent failure
        }
    }

    /**
     * Each one-line setter launches its own coroutine for a single repository write and returns
     * before it completes; the new value reaches the UI through state.
     */
    fun setThemeMode(mode: String) { viewModelScope.launch { settingsRepository.setThemeMode(mode) } }
    fun setAppLockDelayMs(ms: Long) { viewModelScope.launch { settingsRepository.setAppLockDelayMs(ms) } }
    fun setLanguage(lang: String) {
        // LocaleManager is updated synchronously, before the repository write is launched, so it
        // already holds the new language when this returns.
        LocaleManager.saveLanguage(appContext, lang)
        viewModelScope.launch { settingsRepository.setLanguage(lang) }
    }
    fun setSoundMode(mode: String) { viewModelScope.launch { settingsRepository.setSoundMode(mode) } }
    fun setProxyEnabled(enabled: Boolean) { viewModelScope.launch { settingsRepository.setProxyEnabled(enabled) } }
    fun setProxyType(type: String) { viewModelScope.launch { settingsRepository.setProxyType(type) } }
    fun setProxyAddress(address: String) { viewModelScope.launch { settingsRepository.setProxyAddress(address) } }
    fun setProxyPort(port: String) { viewModelScope.launch { settingsRepository.setProxyPort(port) } }
    fun setProxyUsername(value: String) { viewModelScope.launch { settingsRepository.setProxyUsername(value) } }
    fun setProxyPassword(value: String) { viewModelScope.launch { settingsRepository.setProxyPassword(value) } }
    fun setScreenshotBlocking(enabled: Boolean) { viewModelScope.launch { settingsRepository.setScreenshotBlocking(enabled) } }
    /**
     * The preference is written first; the service is started or stopped afterwards in the same
     * coroutine.
     */
    fun setBackgroundConnection(enabled: Boolean) {
        viewModelScope.launch {
            settingsRepository.setBackgroundConnection(enabled)
            if (enabled) {
                WsServiceManager.startService(appContext)
            } else {
                WsServiceManager.stopService(appContext)
            }
        }
    }
    fun setBootStart(enabled: Boolean) { viewModelScope.launch { settingsRepository.setBootStart(enabled) } }

    /**
     * Runs the same local wipe as account deletion without contacting the server. restartApp then
     * ends the process, so nothing after it in this coroutine runs.
     */
    fun logout() {
        viewModelScope.launch {
            wipeLocalData()
            restartApp()
        }
    }

    /**
     * State exposed to drive the account-deletion UI. `false` by default;
     * flipped to `true` while the network + wipe sequence is in flight so
     * the dialog can disable its buttons and the user can't double-fire.
     */
    private val _isDeleting = MutableStateFlow(false)
    val isDeleting: StateFlow<Boolean> = _isDeleting.asStateFlow()

    /**
     * Surface the most recent error message from [deleteAccount] so the UI
     * can show it inline. Cleared at the start of every new attempt.
     */
    private val _deleteError = MutableStateFlow<String?>(null)
    val deleteError: StateFlow<String?> = _deleteError.asStateFlow()

    /**
     * One coroutine runs three steps: ask the server for a confirmation token, delete the account
     * with it, then wipe and restart. The isDeleting flag makes repeat calls no-ops while one
     * attempt runs. It is reset only on a non-401 error, since success ends in process exit.
     */
    fun deleteAccount(onDeleted: () -> Unit) {
        if (_isDeleting.value) return // already in flight, ignore double-tap
        _isDeleting.value = true
        _deleteError.value = null

        viewModelScope.launch {
            // ─── Step 1: network phase (success OR 401 → both are fine) ───
            // Any other error is shown and local data is kept so the user
            // can retry.
            try {
                // A 401 from either call falls through to the wipe, just like success.
                val confirm = syncApi.requestDeleteConfirm()
                syncApi.deleteAccount(confirm.token)
            } catch (e: Exception) {
                val is401 = e is HttpException && e.code() == 401
                if (!is401) {
                    // Falls back to the localized generic message when the exception carries no
                    // message.
                    _deleteError.value = e.message
                        ?: appContext.getString(org.evvato.sync.R.string.error_delete_account)
                    _isDeleting.value = false
                    return@launch
                }
                // 401: proceed to wipe.
            }

            // ─── Step 2: full local wipe ──────────────────────────────────
            wipeLocalData()

            // ─── Step 3: hard restart ────────────────────────────────────
            restartApp()
        }
    }

    /**
     * Wipe every sensitive local artifact. The WebSocket service is stopped
     * first. Each step is wrapped in its own try/catch so a single failure
     * doesn't stop the others.
     */
    private suspend fun wipeLocalData() {
        // Mark a wipe as in progress until cleanup has finished.
        WipeGuard.markPending(appContext)

        try {
            WsServiceManager.stopService(appContext)
        } catch (_: Exception) { /* best-effort */ }

        try {
            // Trash any on-disk message attachments before deleting the DB
            // (the DB rows hold the file paths the wipe needs).
            withContext(Dispatchers.IO) {
                deleteAttachmentFiles("image")
                deleteAttachmentFiles("document")
                deleteAttachmentFiles("voice")
                // deleteRecursively removes each directory itself and everything under it,
                // covering image files no row referenced and all stored contact avatars.
                File(appContext.filesDir, "images").deleteRecursively()
                File(appContext.filesDir, "avatars").deleteRecursively()
            }
        } catch (_: Exception) { /* best-effort */ }

        try {
            // Close the database, then drop the database file.
            databaseRepository.closeForWipe()
            // closeForWipe runs first, so the file is no longer held open when deleteDatabase
            // removes it along with its companion files.
            appContext.deleteDatabase("sync.db")
        } catch (_: Exception) { /* best-effort */ }

        try {
            // Clear stored auth data.
            authRepository.clear()
        } catch (_: Exception) { /* best-effort */ }

        // Every step here swallows its own exception, so the clearPending call below is reached
        // even when some step fails.
        try {
            // Clear stored settings.
            settingsRepository.clear()
        } catch (_: Exception) { /* best-effort */ }

        // Clear the pending-wipe marker.
        WipeGuard.clearPending(appContext)
    }

    /**
     * Start a fresh activity stack and terminate the process so no
     * in-memory state can linger after the wipe.
     */
    private fun restartApp() {
        // NEW_TASK is required to start an activity from an application context, and CLEAR_TASK
        // removes existing activities in the task so MainActivity starts alone.
        val intent = Intent(appContext, MainActivity::class.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TASK,
            )
        }
        appContext.startActivity(intent)
        // Terminate the process so no Kotlin object survives.
        Runtime.getRuntime().exit(0)
    }

    /** Clear the last error banner — used by the UI when the user dismisses. */
    fun clearDeleteError() {
        // Leaves isDeleting untouched; only the error text is cleared.
        _deleteError.value = null
    }

    /**
     * These defaults form the initial value of state before the repository flows emit. Afterwards
     * each field comes from its own repository flow.
     */
    data class State(
        val nickname: String = "",
        val avatarUri: String? = null,
        val language: String = "en",
        val themeMode: String = "dark",
        val userId: String? = null,
        val donationAddress: String? = null,
        val soundMode: String = "sound",
        val proxyEnabled: Boolean = false,
        val proxyType: String = "SOCKS5",
        val proxyAddress: String = "",
        val proxyPort: String = "",
        val proxyUsername: String = "",
        val proxyPassword: String = "",
        val screenshotBlocking: Boolean = true,
        val backgroundConnection: Boolean = true,
        val bootStart: Boolean = false,
        val appLockDelayMs: Long = -1L,
    )

    /**
     * The typed combine overloads take at most five flows, so the seventeen preferences are merged
     * in stages. Five profile flows come first, then the donation address (empty mapped to null).
     * Five sound and proxy flows are packed into an untyped array, four security flows into nested
     * pairs, and finally the two proxy credentials are added. The array is read back by index with
     * casts, so its order must match the flow order in that combine. No State is built until every
     * source flow has emitted.
     */
    val state: StateFlow<State> = combine(
        combine(
            combine(
                settingsRepository.nickname,
                settingsRepository.avatarUri,
                settingsRepository.language,
                settingsRepository.themeMode,
                settingsRepository.userId,
            ) { nickname, avatar, lang, mode, uid ->
                State(nickname = nickname, avatarUri = avatar, language = lang, themeMode = mode, userId = uid)
            },
            settingsRepository.donationAddress,
        ) { state, donation -> state.copy(donationAddress = donation.ifEmpty { null }) },
        combine(
            settingsRepository.soundMode,
            settingsRepository.proxyEnabled,
            settingsRepository.proxyType,
            settingsRepository.proxyAddress,
            settingsRepository.proxyPort,
        ) { soundMode, proxyEnabled, proxyType, proxyAddress, proxyPort ->
            arrayOf<Any>(soundMode, proxyEnabled, proxyType, proxyAddress, proxyPort)
        },
    ) { state, proxyFlows ->
        state.copy(
            soundMode = proxyFlows[0] as String,
            proxyEnabled = proxyFlows[1] as Boolean,
            proxyType = proxyFlows[2] as String,
            proxyAddress = proxyFlows[3] as String,
            proxyPort = proxyFlows[4] as String,
        )
    }.let { configuredState ->
        combine(
            configuredState,
            combine(
                settingsRepository.screenshotBlocking,
                settingsRepository.backgroundConnection,
                settingsRepository.bootStart,
                settingsRepository.appLockDelayMs,
            ) { screenshotBlocking, backgroundConnection, bootStart, lockDelay ->
                Pair(screenshotBlocking, Pair(backgroundConnection, Pair(bootStart, lockDelay)))
            },
        ) { state, security ->
            state.copy(
                screenshotBlocking = security.first,
                backgroundConnection = security.second.first,
                bootStart = security.second.second.first,
                appLockDelayMs = security.second.second.second,
            )
        }
    }
        .combine(
            combine(
                settingsRepository.proxyUsername,
                settingsRepository.proxyPassword,
            ) { username, password -> username to password },
        ) { state, credentials ->
            state.copy(
                proxyUsername = credentials.first,
                proxyPassword = credentials.second,
            )
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), State())
}
