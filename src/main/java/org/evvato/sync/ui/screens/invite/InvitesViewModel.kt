package org.evvato.sync.ui.screens.invite

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.evvato.sync.R
import org.evvato.sync.data.model.Contact
import org.evvato.sync.data.model.Invite
import org.evvato.sync.data.repository.ContactRepository
import org.evvato.sync.data.repository.InviteRepository
import org.evvato.sync.data.repository.SettingsRepository
import org.evvato.sync.network.api.SyncApi
import org.evvato.sync.network.api.dto.RedeemInviteRequest
import org.evvato.sync.network.ws.WsEvent
import org.evvato.sync.network.ws.WsManager
import retrofit2.HttpException

@HiltViewModel
class InvitesViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val api: SyncApi,
    private val inviteRepository: InviteRepository,
    private val contactRepository: ContactRepository,
    private val settingsRepository: SettingsRepository,
    private val wsManager: WsManager,
) : ViewModel() {

    companion object {
        private const val TAG = "InvitesVM"
    }

    // user_id of the current user, empty until known
    val ownUserId: StateFlow<String> = settingsRepository.userId
        .map { it ?: "" }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")

    val ownNickname: StateFlow<String> = settingsRepository.nickname
        .map { it ?: "" }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")

    private val _closeMyQr = MutableSharedFlow<Unit>(extraBufferCapacity = 4)
    val closeMyQr: SharedFlow<Unit> = _closeMyQr.asSharedFlow()
    /**
     * Each contact-linked event asks the screen to close the own-QR view; the buffer lets tryEmit
     * succeed without a collector for up to four pending signals.
     */
    init { viewModelScope.launch { wsManager.events.filterIsInstance<WsEvent.ContactLinkedBy>().collect { _closeMyQr.tryEmit(Unit) } } }

    val invites: StateFlow<List<Invite>> = inviteRepository.observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _isGenerating = MutableStateFlow(false)
    val isGenerating: StateFlow<Boolean> = _isGenerating.asStateFlow()

    private val _generatedCode = MutableStateFlow<String?>(null)
    val generatedCode: StateFlow<String?> = _generatedCode.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    init { loadInvites() }

    // ── Redeem state ───────────────────────────────────────────────────────
    // Stores the 9 digit characters the user has entered (no prefix).
    private val _redeemCode = MutableStateFlow("")
    val redeemCode: StateFlow<String> = _redeemCode.asStateFlow()

    private val _isRedeeming = MutableStateFlow(false)
    val isRedeeming: StateFlow<Boolean> = _isRedeeming.asStateFlow()

    private val _redeemError = MutableStateFlow<String?>(null)
    val redeemError: StateFlow<String?> = _redeemError.asStateFlow()

    // Non-null after a successful redemption; holds the contact's nickname.
    private val _redeemSuccess = MutableStateFlow<String?>(null)
    val redeemSuccess: StateFlow<String?> = _redeemSuccess.asStateFlow()

    fun addContactFromQr(userId: String, nickname: String) {
        viewModelScope.launch {
            contactRepository.insertOrUpdateNickname(userId, nickname, force = true)
            // Pull the full profile from the server
            try {
                val profile = api.getUserProfile(userId)
                // Overwrites the nickname taken from the QR payload with the server's value; if
                // this call throws, the QR nickname inserted above stays.
                contactRepository.insertOrUpdateNickname(userId, profile.nickname, force = true)
                contactRepository.setDeleted(userId, profile.is_deleted)
                if (profile.has_avatar) {
                    // Avatar download failures are ignored
                    try {
                        val resp = api.downloadAvatar(userId)
                        if (resp.isSuccessful) {
                            // An empty or missing body is treated like a failed download and
                            // leaves the stored avatar unchanged.
                            resp.body()?.bytes()?.takeIf { it.isNotEmpty() }?.let { bytes ->
                                val dir = File(appContext.filesDir, "avatars").also { it.mkdirs() }
                                val file = File(dir, "$userId.jpg")
                                // Writes only when the resolved file stays inside the avatars
                                // directory, so a userId containing path segments such as "../"
                                // cannot place the file elsewhere.
                                if (file.canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
                                    file.writeBytes(bytes)
                                    contactRepository.setAvatarUri(userId, file.toURI().toString())
                                }
                            }
                        }
                    } catch (_: Exception) {
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Profile pull failed: ${e.message}")
            }
            // Notify the other user that we added them
            wsManager.send("contact_link_notify", mapOf("to" to userId))
        }
    }

    fun clearError() { _error.value = null }

    private fun loadInvites() {
        viewModelScope.launch {
            try {
                val response = api.listInvites()
                val models = response.invites.map { dto ->
                    Invite(
                        code = dto.code,
                        status = parseStatus(dto.status),
                        createdAt = parseTimestamp(dto.createdAt),
                        expiresAt = parseTimestamp(dto.expiresAt),
                        usedAt = dto.usedAt?.let { parseTimestamp(it) },
                    )
                }
                inviteRepository.upsertAll(models)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to load invites", e)
                // Load failures are surfaced through the shared error flow, which generateInvite
                // also writes and clears.
                _error.value = e.message ?: appContext.getString(R.string.error_unknown)
            }
        }
    }

    fun generateInvite() {
        viewModelScope.launch {
            _isGenerating.value = true
            _error.value = null
            try {
                val response = api.generateInvite()
                _generatedCode.value = response.code
                // Reload list so the new entry appears
                loadInvites()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to generate invite", e)
                _error.value = e.message ?: appContext.getString(R.string.error_unknown)
            } finally {
                _isGenerating.value = false
            }
        }
    }

    fun clearGeneratedCode() {
        _generatedCode.value = null
    }

    // ── Redeem actions ─────────────────────────────────────────────────────

    fun onRedeemCodeChange(digits: String) {
        // Keeps only digits and at most nine of them, so pasting "PH-123 456 789" stores
        // "123456789".
        _redeemCode.value = digits.filter { it.isDigit() }.take(9)
        _redeemError.value = null
    }

    fun redeemInvite() {
        // compare-and-set ensures only the first concurrent caller proceeds.
        if (!_isRedeeming.compareAndSet(false, true)) return
        val digits = _redeemCode.value
        // A code shorter than nine digits never reaches the server; the flag is released here
        // because no coroutine will run the finally block below.
        if (digits.length != 9) { _isRedeeming.value = false; return }
        val fullCode = "PH-$digits"
        // The input is cleared before the request, so a failed redemption leaves the field empty
        // and the user must type the code again.
        _redeemCode.value = ""  // clear the input field immediately
        viewModelScope.launch {
            _redeemError.value = null
            try {
                // Send a new inbox queue id for the inviter along with the code.
                val inboxId = java.util.UUID.randomUUID().toString()
                val response = api.redeemInvite(RedeemInviteRequest(fullCode, inboxId))
                // When success is false nothing is stored and no error is shown; only the flag is
                // reset below.
                if (response.success) {
                    // Store the new contact as a phonebook entry so the contacts list is populated.
                    val contact = Contact(
                        userId = response.contactId,
                        nickname = response.contactNickname,
                    )
                    contactRepository.upsert(contact, force = true)
                    contactRepository.setMyInboxQueueId(response.contactId, inboxId)
                    _redeemSuccess.value = response.contactNickname
                    loadInvites()
                }
            } catch (e: HttpException) {
                Log.e(TAG, "Failed to redeem invite \u2014 HTTP ${e.code()}", e)
                // A 400 response is shown as an invalid invite; other HTTP codes show the
                // exception message.
                _redeemError.value = if (e.code() == 400) {
                    appContext.getString(R.string.error_invite_invalid)
                } else {
                    e.message ?: appContext.getString(R.string.error_unknown)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to redeem invite", e)
                _redeemError.value = e.message ?: appContext.getString(R.string.error_unknown)
            } finally {
                _isRedeeming.value = false
            }
        }
    }

    fun clearRedeemSuccess() {
        _redeemSuccess.value = null
    }

    // ── Helpers ────────────────────────────────────────────────────────────

    private fun parseStatus(raw: String): org.evvato.sync.data.model.InviteStatus = when (raw) {
        "used" -> org.evvato.sync.data.model.InviteStatus.USED
        "expired" -> org.evvato.sync.data.model.InviteStatus.EXPIRED
        else -> org.evvato.sync.data.model.InviteStatus.ACTIVE
    }

    private fun parseTimestamp(iso: String): Long {
        return try {
            // Parses only the first 19 characters' pattern; a trailing "Z" or "+hh:mm" suffix
            // sets the zone, otherwise the device's default time zone is used, and any
            // unparsable string yields 0.
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            val zone = Regex("(Z|[+-]\\d{2}(:?\\d{2})?)$").find(iso)?.value
            if (zone != null) sdf.timeZone = TimeZone.getTimeZone(if (zone == "Z") "UTC" else "GMT$zone")
            sdf.parse(iso)?.time ?: 0L
        } catch (_: Exception) {
            0L
        }
    }
}
