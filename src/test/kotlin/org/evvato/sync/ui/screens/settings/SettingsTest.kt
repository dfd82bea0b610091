package org.evvato.sync.ui.screens.settings

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.FileOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.evvato.sync.LocaleManager
import org.evvato.sync.crypto.backup.BackupCrypto
import org.evvato.sync.crypto.backup.BackupManager
import org.evvato.sync.crypto.group.GroupCryptoManager
import org.evvato.sync.crypto.group.GroupKeyStore
import org.evvato.sync.data.diagnostics.DiagnosticsCollector
import org.evvato.sync.data.local.SyncDatabase
import org.evvato.sync.data.local.entity.ChatEntity
import org.evvato.sync.data.local.entity.ContactEntity
import org.evvato.sync.data.local.entity.GroupEntity
import org.evvato.sync.data.local.entity.GroupMemberEntity
import org.evvato.sync.data.model.Attachment
import org.evvato.sync.data.model.GroupMessage
import org.evvato.sync.data.model.Message
import org.evvato.sync.data.repository.AuthRepository
import org.evvato.sync.data.repository.BackupRepository
import org.evvato.sync.data.repository.ChatRepository
import org.evvato.sync.data.repository.ContactRepository
import org.evvato.sync.data.repository.DatabaseRepository
import org.evvato.sync.data.repository.GroupRepository
import org.evvato.sync.data.repository.OutboxRepository
import org.evvato.sync.data.repository.SessionState
import org.evvato.sync.data.repository.SettingsRepository
import org.evvato.sync.data.repository.StorageRepository
import org.evvato.sync.network.NetworkMonitor
import org.evvato.sync.network.api.SyncApi
import org.evvato.sync.network.api.dto.PreKeyDto
import org.evvato.sync.network.api.dto.RegisterRequest
import org.evvato.sync.network.router.CycleTelemetryReporter
import org.evvato.sync.network.router.idleTunnelSelector
import org.evvato.sync.network.tunnel.VpnDetector
import org.evvato.sync.network.tunnel.XrayEngine
import org.evvato.sync.network.ws.WsConnection
import org.evvato.sync.network.ws.fsm.ConnEvent
import org.evvato.sync.network.ws.testWsStack
import org.evvato.sync.server.StandInServer
import org.evvato.sync.ui.screens.auth.SeedPhraseViewModel
import org.evvato.sync.ui.screens.auth.SeedValidation
import org.evvato.sync.ui.screens.settings.backup.CreateBackupViewModel
import org.evvato.sync.ui.screens.settings.diagnostics.DiagnosticsViewModel
import org.evvato.sync.ui.screens.settings.diagnostics.DiagnosticsViewModel.SendState
import org.evvato.sync.update.UpdateChecker
import org.evvato.sync.util.ApkUpdateInstaller
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit

/** Settings, backup and diagnostics over the app's view models, with in-memory Room and the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    companion object {
        private lateinit var server: StandInServer

        @BeforeClass @JvmStatic
        fun start() { server = StandInServer(0, listOf("PH-123456789")).apply { start() } }

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val db = Room.inMemoryDatabaseBuilder(ctx, SyncDatabase::class.java).allowMainThreadQueries().build()
    private val auth = AuthRepository(ctx)
    private val settings = SettingsRepository(ctx)
    private val connections = mutableListOf<WsConnection>()
    private val scope = CoroutineScope(Dispatchers.IO)

    @After
    fun close() {
        connections.forEach { it.machine.emit(ConnEvent.Stop); it.scope.cancel() }
        scope.cancel()
        db.close()
    }

    private fun api(token: String? = null): SyncApi {
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val req = chain.request()
            chain.proceed(if (token == null) req else req.newBuilder().header("Authorization", "Bearer $token").build())
        }.build()
        return Retrofit.Builder().baseUrl("http://127.0.0.1:${server.listeningPort}/").client(client)
            .addConverterFactory(Json { ignoreUnknownKeys = true; encodeDefaults = true }.asConverterFactory("application/json".toMediaType()))
            .build().create(SyncApi::class.java)
    }

    /** Runs the main looper until [done] holds, letting IO threads and the server answer. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(20)
        }
    }

    private fun settingsViewModel(): SettingsViewModel {
        val (ws, _) = testWsStack(ctx, auth, settings).also { connections += it.second }
        val vpn = VpnDetector(ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        return SettingsViewModel(
            ctx, settings, auth, api(), DatabaseRepository(db), StorageRepository(db.messageDao(), db.groupMessageDao()),
            ws, ContactRepository(ctx, db.contactDao(), db.hiddenContactDao(), api()),
            XrayEngine(ctx, { emptyList() }, vpn, scope), org.evvato.sync.update.UpdateChecker(), SessionState(),
        )
    }

    /** A photo message as the chat stores it (Message.toEntity), its file in the app's sent images. */
    private suspend fun photoMessage(): File {
        val photo = File(ctx.filesDir, "sent_images/p1.jpg").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2, 3)) }
        val image = Attachment.Image("image/jpeg", "p1.jpg", Uri.fromFile(photo).toString())
        ChatRepository(db.chatDao(), db.messageDao()).receiveMessage(
            Message(id = "m1", from = "u-bob", to = "me", text = "hello from bob", timestamp = 1L, attachment = image), "u-bob",
        )
        return photo
    }

    @Test
    fun themeSoundModeLockDelayAndLanguagePersistInSettings() = runBlocking {
        val vm = settingsViewModel()
        vm.setThemeMode("light")
        vm.setSoundMode("vibration")
        vm.setAppLockDelayMs(300_000L)
        vm.setLanguage("de")
        until { runBlocking { settings.language.first() } == "de" }
        assertEquals("light", settings.themeMode.first())
        assertEquals("vibration", settings.soundMode.first())
        assertEquals(300_000L, settings.appLockDelayMs.first())
        assertEquals("de", LocaleManager.getSavedLanguage(ctx))
    }

    @Test
    fun backupFromTheSeedScreenRestoresTheAccountWithItsSeed() = runBlocking {
        auth.identityKeyPairBase64 = "ik-alice"
        auth.authToken = "token-alice"
        settings.setUserId("u-alice")
        settings.setNickname("alice")
        db.contactDao().upsert(ContactEntity(userId = "u-bob", nickname = "bob", isShielded = false))
        db.groupDao().upsert(GroupEntity(id = "g1", name = "friends", createdBy = "u-bob", createdAt = 1L))
        db.groupDao().upsertMembers(listOf("u-alice", "u-bob").map { GroupMemberEntity("g1", it, it) })
        GroupKeyStore(db.signalDao()).storeKey("g1", GroupCryptoManager(GroupKeyStore(db.signalDao())).generateGroupKey())
        val sealed = GroupCryptoManager(GroupKeyStore(db.signalDao())).encrypt("g1", "for the group")
        db.chatDao().upsert(ChatEntity("u-bob", muted = true, isArchived = true))
        val photo = photoMessage()
        val create = CreateBackupViewModel(
            ctx, BackupRepository(db.contactDao(), db.groupDao(), db.messageDao(), db.groupMessageDao()),
            StorageRepository(db.messageDao(), db.groupMessageDao()),
            BackupManager(ctx, BackupCrypto(), auth, settings, db.contactDao(), db.groupDao(), db.signalDao(), db.messageDao(), db.groupMessageDao(), db.chatDao()),
        )
        until { create.state.value.seedWords.size == 12 }
        create.setIncludeImages(true)
        // The document picked on the create screen (its provider writes to a file), carried to the new device.
        val file = File(ctx.cacheDir, "picked.vsb")
        val picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Abackup.vsb")
        shadowOf(ctx.contentResolver).registerOutputStream(picked, FileOutputStream(file))
        var path: String? = null
        create.createBackup(picked) { path = it }
        until { path != null }
        val seed = create.state.value.seedWords

        // Restore on a fresh install: the seed screen with the backup file and the twelve words.
        auth.identityKeyPairBase64 = null
        auth.authToken = null
        settings.setUserId("")
        settings.setNickname("")
        photo.delete()
        val fresh = Room.inMemoryDatabaseBuilder(ctx, SyncDatabase::class.java).allowMainThreadQueries().build()
        val manager = BackupManager(ctx, BackupCrypto(), auth, settings, fresh.contactDao(), fresh.groupDao(), fresh.signalDao(), fresh.messageDao(), fresh.groupMessageDao(), fresh.chatDao())
        fun restoreWith(words: List<String>): SeedPhraseViewModel = SeedPhraseViewModel(ctx, manager).apply {
            words.forEachIndexed { i, w -> updateWord(i, w) }
            setBackupFile(Uri.fromFile(file), file.name)
        }
        val wrong = restoreWith(seed.toMutableList().also { it[0] = if (it[0] == "abandon") "ability" else "abandon" })
        wrong.restore {}
        until { wrong.state.value.validation == SeedValidation.INVALID }
        assertTrue(fresh.contactDao().getAll().isEmpty())

        var restored = false
        restoreWith(seed).restore { restored = true }
        until { restored }
        assertEquals(listOf("u-alice", "alice"), listOf(settings.userId.first(), settings.nickname.first()))
        assertEquals(listOf("ik-alice", "token-alice"), listOf(auth.identityKeyPairBase64, auth.authToken))
        assertEquals(listOf(false), fresh.contactDao().getAll().map { it.isShielded })
        assertEquals(listOf("friends"), fresh.groupDao().getAll().map { it.name })
        assertEquals(listOf("u-alice", "u-bob"), fresh.groupDao().getMembers("g1").map { it.userId }.sorted())
        assertEquals("for the group", GroupCryptoManager(GroupKeyStore(fresh.signalDao())).decrypt("g1", sealed))
        assertEquals(listOf(true to true), fresh.chatDao().getAll().map { it.muted to it.isArchived })
        assertEquals(listOf("hello from bob"), fresh.messageDao().getAll().map { it.text })
        assertArrayEquals(byteArrayOf(1, 2, 3), photo.readBytes())
        fresh.close()
    }

    @Test
    fun clearingPhotosRemovesTheirRowsWithTheFiles() = runBlocking {
        val photo = photoMessage()
        settingsViewModel().wipeImages()
        until { runBlocking { db.messageDao().getAll().isEmpty() } }
        assertFalse(photo.exists())
    }

    @Test
    fun clearingDocumentsOrVoiceNotesRemovesGroupAndDirectRowsWithTheirFiles() = runBlocking {
        val kinds = listOf<Pair<(File) -> Attachment, SettingsViewModel.() -> Unit>>(
            { f: File -> Attachment.Document("application/pdf", f.name, 1L, Uri.fromFile(f).toString()) } to { wipeDocuments() },
            { f: File -> Attachment.Voice("audio/mp4", 3, Uri.fromFile(f).toString()) } to { wipeVoice() },
        )
        kinds.forEachIndexed { i, (attachment, clear) ->
            val files = listOf("d$i", "g$i").map { File(ctx.filesDir, "attachments/$it").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1)) } }
            ChatRepository(db.chatDao(), db.messageDao()).receiveMessage(
                Message(id = "m$i", from = "u-bob", to = "me", text = "", timestamp = 1L, attachment = attachment(files[0])), "u-bob",
            )
            GroupRepository(db.groupDao(), db.groupMessageDao(), db.hiddenGroupDao(), settings)
                .receiveMessage(GroupMessage("g-m$i", "g1", "u-bob", "bob", "", 2L, attachment = attachment(files[1])))
            settingsViewModel().clear()
            until { runBlocking { db.messageDao().getAll().isEmpty() && db.groupMessageDao().getAll().isEmpty() } }
            assertTrue(files.none { it.exists() })
        }
    }

    @Test
    fun diagnosticsSendPostsTheCollectedSnapshotToTheServer() {
        val token = runBlocking {
            api().register(RegisterRequest(
                code = "PH-123456789", nickname = "alice", identityKey = "ik", signedPreKey = "spk",
                signedPreKeySignature = "sig", signedPreKeyId = 1, preKeys = listOf(PreKeyDto(1, "pk")), registrationId = 7,
            )).authToken
        }
        val (_, connection) = testWsStack(ctx, auth, settings).also { connections += it.second }
        val collector = DiagnosticsCollector(
            ctx, NetworkMonitor(ctx), connection, idleTunnelSelector(), CycleTelemetryReporter(ctx), settings,
            db.outboxDao(), OutboxRepository(db.outboxDao(), ctx),
        )
        val vm = DiagnosticsViewModel(collector, api(token), settings)
        until { vm.snapshot.value != null }
        assertEquals("STOPPED", vm.snapshot.value!!.tunnelState)
        assertEquals("DISCONNECTED", vm.snapshot.value!!.wsState)
        vm.send()
        until { vm.sendState.value != SendState.SENDING }
        assertEquals(SendState.SENT, vm.sendState.value)
    }

    @Test
    fun theUpdateMirrorsSettingOffersANewerBuildFromAMirrorOnThisMachineAndDownloadsIt() = runBlocking {
        val files = mapOf("/latest.txt" to "01.01.30-00:00\n", "/latest.apk" to "apk bytes")
        val mirror = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        mirror.createContext("/") { ex ->
            val body = files[ex.requestURI.path]?.toByteArray()
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            ex.responseBody.use { out -> body?.let { out.write(it) } }
        }
        mirror.start()
        System.setProperty("sync.update.mirrors", "http://127.0.0.1:${mirror.address.port}")
        try {
            val checker = UpdateChecker()
            checker.checkOnce()
            assertTrue(checker.updateAvailable.value)
            assertEquals("01.01.30-00:00", checker.latestVersion.value)
            assertEquals("apk bytes", ApkUpdateInstaller.download(ctx, checker.downloadUrl()) {}!!.readText())
        } finally {
            System.clearProperty("sync.update.mirrors")
            mirror.stop(0)
        }
    }
}
