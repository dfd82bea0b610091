package org.evvato.sync

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.LifecycleCamera
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.time.Duration
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.evvato.sync.data.repository.AuthRepository
import org.evvato.sync.data.repository.messaging.Peer
import org.evvato.sync.data.repository.messaging.StandInServerRule
import org.evvato.sync.data.repository.messaging.TestDevice
import org.evvato.sync.data.repository.messaging.until
import org.evvato.sync.ui.components.PhantomEditText
import org.evvato.sync.ui.components.QrProtocol
import org.evvato.sync.ui.screens.group.GroupCreateViewModel
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.whispersystems.curve25519.Curve25519

/** The app as it starts: SyncApplication's graph and workers, then MainActivity's first screen. */
@RunWith(RobolectricTestRunner::class)
@Config(application = SyncApplication::class)
class AppStartTest {
    companion object {
        // One invite for each test that registers (a test class shares the server per graphics mode).
        @ClassRule @JvmField val server = StandInServerRule(listOf("PH-123456789", "PH-200000001", "PH-200000002", "PH-200000003", "PH-200000004", "PH-200000005", "PH-200000006"))

        // The owner key anonymous telemetry is sealed to, set before the application starts.
        init {
            val owner = Curve25519.getInstance(Curve25519.BEST).generateKeyPair()
            System.setProperty("sync.telemetry.ownerPubkey", Base64.getEncoder().encodeToString(owner.publicKey))
        }
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun freshInstallBuildsTheGraphSchedulesTheWorkersAndShowsWelcome() {
        val app = ApplicationProvider.getApplicationContext<SyncApplication>()
        // Injected by the component in Hilt_SyncApplication.onCreate.
        app.messagePipeline.toString()
        listOf("signed_pre_key_rotation", "outbox-periodic").forEach {
            assertEquals(it, 1, WorkManager.getInstance(app).getWorkInfosForUniqueWork(it).get().size)
        }
        rule.onNodeWithText(app.getString(R.string.create_account)).assertExists()
    }

    @Test
    fun theAppsSocketAuthenticatesWithOnlyTheBaseUrlSet() {
        val app = ApplicationProvider.getApplicationContext<SyncApplication>()
        val account = TestDevice("account", CoroutineScope(Dispatchers.IO)).apply { register("PH-123456789") }
        AuthRepository(app).authToken = account.auth.authToken
        // The graph's tunnel selector probes the direct tier with the socket's own URL before the socket opens.
        app.wsManagerForKillSwitch.connect()
        until("the app's socket authenticated") { app.wsManagerForKillSwitch.isConnected() }
    }

    @Test
    fun tappingRuOnWelcomeShowsWelcomeInRussian() {
        // The start destination waits for the settings store.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("RU").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("RU").performClick()
        rule.onNodeWithText("Создать аккаунт").assertExists()
        rule.onNodeWithText("У меня уже есть аккаунт").assertExists()
    }

    /** Runs the main looper (view-model delays included) until [check] holds. */
    private fun waitFor(check: () -> Boolean) =
        rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); check() }

    /** Clicks the node once it is shown, scrolled into view where it sits in a scrolling column. */
    private fun click(node: () -> SemanticsNodeInteraction) =
        waitFor { runCatching { node().apply { runCatching { performScrollTo() } }.performClick() }.isSuccess }

    private fun click(text: String) = click { rule.onNodeWithText(text) }

    /** Registers as Alice through the welcome, invite, profile and PIN screens, ending on the chat list. */
    private fun register(invite: String, onProfileScreen: () -> Unit = {}) {
        val app = ApplicationProvider.getApplicationContext<SyncApplication>()
        click(app.getString(R.string.create_account))
        waitFor { runCatching { rule.onNode(hasSetTextAction()).performTextInput(invite) }.isSuccess }
        click(app.getString(R.string.verify_invite))
        onProfileScreen()
        waitFor { rule.onAllNodesWithText(app.getString(R.string.enter_phantom)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasSetTextAction()).performTextInput("Alice")
        click(app.getString(R.string.enter_phantom))
        // The button sits below the fold on this small screen: scroll to it and tap until the PIN pad shows.
        waitFor {
            runCatching { rule.onNodeWithText(app.getString(R.string.set_up)).performScrollTo().performClick() }
            rule.onAllNodesWithText("1").fetchSemanticsNodes().isNotEmpty()
        }
        listOf("1111", "1111", "2222", "2222", "3333", "3333").forEach { pin ->
            pin.forEach { click(it.toString()) }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        }
    }

    /** The first Android view in the window that [match]es. */
    private fun findView(match: (View) -> Boolean): View? {
        fun find(v: View): View? = v.takeIf(match)
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(rule.activity.window.decorView)
    }

    /** The dialog's composer, an Android EditText inside Compose. */
    private fun composer() = findView { it is PhantomEditText } as PhantomEditText?

    /**
     * Bob registered with [invite], alice with bob's, her dialog with bob (a raw socket peer) opened from the
     * Contacts tab and [text] sent from its composer.
     */
    private fun sendToBob(invite: String, text: String): Peer {
        val app = ApplicationProvider.getApplicationContext<SyncApplication>()
        val bob = TestDevice("bob", CoroutineScope(Dispatchers.IO)).apply { register(invite) }
        val peer = Peer(bob)
        register(runBlocking { bob.api.generateInvite() }.code.removePrefix("PH-"))
        click(app.getString(R.string.tab_contacts))
        click("nick")
        waitFor { composer()?.apply { setText(text) } != null }
        click { rule.onNodeWithContentDescription("Send") }
        return peer
    }

    /** The next [type] frame [peer] gets within [seconds], the app's main looper running meanwhile. */
    private fun nextMessage(peer: Peer, seconds: Int, type: String = "message"): JSONObject? {
        repeat(seconds * 10) {
            shadowOf(Looper.getMainLooper()).idle()
            peer.nextOrNull(type, 0)?.let { return it }
            Thread.sleep(100)
        }
        return null
    }

    @Test
    fun aSentMessageReachesTheServerOnceAndTurnsDeliveredThenReadOnThePeersReceipts() {
        val app = ApplicationProvider.getApplicationContext<SyncApplication>()
        // A device's network, on which the outbox worker runs at once.
        validateNetwork()
        val peer = sendToBob("PH-200000001", "hello bob")
        val frame = nextMessage(peer, 15)!!
        val id = frame.getLong("id")
        // The outbox's immediate drain does not send it a second time.
        assertNull(nextMessage(peer, 3))
        peer.send(JSONObject().put("type", "delivery_ack").put("message_id", id))
        waitFor { rule.onAllNodesWithContentDescription(app.getString(R.string.cd_status_delivered)).fetchSemanticsNodes().isNotEmpty() }
        peer.send(JSONObject().put("type", "read_receipt").put("to", frame.getString("from")).put("last_read", id.toString()))
        waitFor { rule.onAllNodesWithContentDescription(app.getString(R.string.cd_status_read)).fetchSemanticsNodes().isNotEmpty() }
        peer.close()
    }

    @Test
    fun aChatIsArchivedAndBackFromTheListAndDeletedFromItsSelectionBar() {
        val app = ApplicationProvider.getApplicationContext<SyncApplication>()
        val peer = sendToBob("PH-200000002", "see you")
        // Bob's answer opens the chat in alice's list.
        val frame = nextMessage(peer, 15)!!
        val alice = frame.getString("from")
        peer.open(frame, alice)
        peer.sendTo(alice, JSONObject().put("__text", "on my way").put("msg_id", "b1").put("type", "message"))
        rule.activity.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        click(app.getString(R.string.tab_chats))
        fun longPressChat() = waitFor { runCatching { rule.onNodeWithText("on my way").performTouchInput { longClick() } }.isSuccess }
        longPressChat()
        click(app.getString(R.string.archive_chat))
        click(app.getString(R.string.archive_folder_count, 1))
        longPressChat()
        click(app.getString(R.string.unarchive_chat))
        click(app.getString(R.string.archive_folder))
        longPressChat()
        click { rule.onNodeWithContentDescription(app.getString(R.string.ctx_delete)) }
        // The confirmation's button (the selection bar's Delete is labelled the same).
        click { rule.onAllNodesWithText(app.getString(R.string.delete_action)).onLast() }
        waitFor { rule.onAllNodesWithText("on my way").fetchSemanticsNodes().isEmpty() }
        peer.close()
    }

    @Test
    fun groupMessagesReadByTwoMembersTurnReadAndRecordBothReaders() {
        val app = ApplicationProvider.getApplicationContext<SyncApplication>()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val bob = TestDevice("bob", scope).apply { register("PH-200000003"); connect() }
        val carol = Peer(TestDevice("carol", scope).apply { register(runBlocking { bob.api.generateInvite() }.code) })
        register(runBlocking { bob.api.generateInvite() }.code.removePrefix("PH-"))
        // Bob, who invited both, makes the group; alice's app learns it and its key from him.
        waitFor { runBlocking { bob.contacts.observeAll().first() }.size == 2 }
        val create = GroupCreateViewModel(bob.contacts, bob.groups, bob.settings, bob.api, bob.dropApi, bob.pipeline, bob.groupKeys)
        create.onNameChange("Team")
        create.onSelectionChanged(runBlocking { bob.contacts.observeAll().first() }.map { it.userId }.toSet())
        var gid: String? = null
        create.createGroup { gid = it }
        waitFor { gid != null }
        // The group shows before bob's key reaches the app; a message typed earlier would wait for the outbox.
        waitFor { ShadowLog.getLogsForTag("GroupKeyDist").any { it.msg.startsWith("Received group key") } }
        click(app.getString(R.string.tab_groups))
        click("Team")
        listOf("one", "two").forEach { text ->
            waitFor { composer()?.apply { setText(text) } != null }
            click { rule.onNodeWithContentDescription("Send") }
            waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        }
        val alice = nextMessage(carol, 15, "group_msg")!!.getString("from")
        val last = nextMessage(carol, 15, "group_msg")!!.getLong("id").toString()
        // Read once the server's acks have reached the app (the last bubble's tick shows Sent).
        waitFor { rule.onAllNodesWithContentDescription(app.getString(R.string.cd_status_sent)).fetchSemanticsNodes().isNotEmpty() }
        bob.ws.send("group_read_receipt", mapOf("group_id" to gid, "from" to alice, "last_read" to last))
        carol.send(JSONObject().put("type", "group_read_receipt").put("group_id", gid).put("from", alice).put("last_read", last))
        waitFor { rule.onAllNodesWithContentDescription(app.getString(R.string.cd_status_read)).fetchSemanticsNodes().isNotEmpty() }
        // Each receipt records its reader on both messages (the pipeline logs the count).
        waitFor { ShadowLog.getLogs().count { it.msg.startsWith("[GROUP-READ]") && it.msg.endsWith("persistedReaders=2") } == 2 }
        carol.close()
        scope.cancel()
    }

    @Test
    fun filesArrivingWhileTheShellIsOpenAreCountedWhenSettingsIsShownAgain() {
        val app = ApplicationProvider.getApplicationContext<SyncApplication>()
        register("200000005")
        click(app.getString(R.string.tab_settings))
        waitFor { rule.onAllNodesWithText("0 B").fetchSemanticsNodes().isNotEmpty() }
        click(app.getString(R.string.tab_chats))
        File(app.filesDir, "images/received.jpg").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(2048)) }
        click(app.getString(R.string.tab_settings))
        waitFor { rule.onAllNodesWithText("2.0 KB").fetchSemanticsNodes().isNotEmpty() }
    }

    /** The composer's mic: the touch target holding only its icon. */
    private fun mic() = findView { it is FrameLayout && it.childCount == 1 && it.getChildAt(0).javaClass == ImageView::class.java }

    /** Puts a finger on the mic and keeps it there past the 400 ms that make a hold. */
    private fun holdMic() {
        waitFor { mic() != null }
        mic()!!.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    // The microphone stand-in records; the recording bar draws with native graphics.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = [MicrophoneStandIn::class])
    @Test
    fun aVoiceNoteHeldInTheDialogReachesThePeerAndOneReceivedPlaysToItsEnd() {
        val app = ApplicationProvider.getApplicationContext<SyncApplication>()
        addSpeaker()
        val bob = TestDevice("bob", CoroutineScope(Dispatchers.IO)).apply { register("PH-200000006") }
        val peer = Peer(bob)
        register(runBlocking { bob.api.generateInvite() }.code.removePrefix("PH-"))
        click(app.getString(R.string.tab_contacts))
        click("nick")
        // Without the microphone permission a hold asks for it and records nothing.
        holdMic()
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(rule.activity).lastRequestedPermission.requestedPermissions.single())
        rule.onNodeWithContentDescription(app.getString(R.string.cd_record_toggle)).assertDoesNotExist()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        holdMic()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        click { rule.onNodeWithContentDescription(app.getString(R.string.cd_send)) }
        val frame = nextMessage(peer, 15)!!
        val alice = frame.getString("from")
        val voice = peer.open(frame, alice).getJSONObject("attachment")
        val recorded = app.cacheDir.listFiles { f -> f.name.startsWith("voice_") }!!.single()
        assertArrayEquals(recorded.readBytes(), Base64.getDecoder().decode(voice.getString("url").substringAfter("base64,")))
        assertEquals(3, voice.getInt("duration"))
        // Bob answers with the same note: Play shows Pause, the time moves, and Play is back at its end.
        peer.sendTo(alice, JSONObject().put("__text", "").put("msg_id", "b1").put("type", "message").put("attachment", voice))
        val play = app.getString(R.string.cd_play)
        waitFor { rule.onAllNodesWithContentDescription(play).fetchSemanticsNodes().size == 2 }
        click { rule.onAllNodesWithContentDescription(play).onLast() }
        waitFor { rule.onAllNodesWithText("0:01").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription(app.getString(R.string.cd_pause)).assertExists()
        waitFor { rule.onAllNodesWithContentDescription(play).fetchSemanticsNodes().size == 2 }
        peer.close()
    }

    /** The analyzer the bound QR scanner set on its ImageAnalysis, from CameraX's lifecycle cameras. */
    private fun scannerAnalyzer(): ImageAnalysis.Analyzer? {
        val repository = Class.forName("androidx.camera.lifecycle.LifecycleCameraRepository")
        val cameras = repository.getDeclaredMethod("getLifecycleCameras").apply { isAccessible = true }
            .invoke(repository.getDeclaredMethod("getInstance").apply { isAccessible = true }.invoke(null)) as Collection<*>
        val analysis = cameras.flatMap { (it as LifecycleCamera).useCases }.filterIsInstance<ImageAnalysis>().firstOrNull() ?: return null
        return ImageAnalysis::class.java.getDeclaredField("mSubscribedAnalyzer").apply { isAccessible = true }.get(analysis) as ImageAnalysis.Analyzer?
    }

    /** A camera frame (its luminance plane) showing [text] as a QR code. */
    private fun qrFrame(text: String): ImageProxy {
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400)
        val luma = ByteArray(400 * 400) { i -> if (code[i % 400, i / 400]) 0 else -1 }
        val plane = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy.PlaneProxy::class.java)) { _, m, _ ->
            when (m.name) { "getBuffer" -> ByteBuffer.wrap(luma); "getRowStride" -> 400; else -> 1 }
        }
        return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy::class.java)) { _, m, _ ->
            when (m.name) { "getPlanes" -> arrayOf(plane as ImageProxy.PlaneProxy); "getWidth", "getHeight" -> 400; else -> null }
        } as ImageProxy
    }

    // The scanner's full-screen dialog draws its icons with native graphics.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    fun scanQrOpensTheScannerAndAFrameWithAContactsCodeAddsThem() {
        val app = ApplicationProvider.getApplicationContext<SyncApplication>()
        addBackCamera()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val carol = TestDevice("carol", scope).apply { register("PH-200000004") }
        val dave = TestDevice("dave", scope).apply { register(runBlocking { carol.api.generateInvite() }.code) }
        register(runBlocking { carol.api.generateInvite() }.code.removePrefix("PH-"))
        click(app.getString(R.string.tab_settings))
        click(app.getString(R.string.label_invite_codes))
        click(app.getString(R.string.qr_scan))
        var analyzer: ImageAnalysis.Analyzer? = null
        waitFor { scannerAnalyzer()?.also { analyzer = it } != null }
        rule.onNodeWithText(app.getString(R.string.qr_scan_title)).assertExists()
        analyzer!!.analyze(qrFrame(QrProtocol.encodeContact(dave.userId, "nick")))
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.qr_contact_added) }
        rule.activity.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        click(app.getString(R.string.tab_contacts))
        // Carol (the inviter) and dave.
        waitFor { rule.onAllNodesWithText("nick").fetchSemanticsNodes().size == 2 }
        scope.cancel()
    }

    // The cropper dialog's backdrop needs native graphics.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    fun aPhotoChosenAtSetupIsCroppedSavedUploadedAndShownByTheInvitingContact() {
        val app = ApplicationProvider.getApplicationContext<SyncApplication>()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val bob = TestDevice("bob", scope).apply { register("PH-123456789"); connect() }
        val invite = runBlocking { bob.api.generateInvite() }.code.removePrefix("PH-")
        val photo = File(app.cacheDir, "photo.png")
        photo.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }

        val saved = File(app.filesDir, "user_avatar.jpg")
        register(invite) {
            click { rule.onNodeWithContentDescription(app.getString(R.string.cd_camera)) }
            click(app.getString(R.string.picker_gallery))
            // The system picker answers GET_CONTENT with the photo.
            val picker = shadowOf(rule.activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
            shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
            click { rule.onNodeWithContentDescription(app.getString(R.string.editor_done)) }
            waitFor { saved.exists() }
        }

        // Registered with bob's code, so bob is a contact: the stand-in holds the uploaded avatar and
        // bob's device shows it on alice's contact.
        waitFor { runBlocking { bob.contacts.observeAll().first() }.firstOrNull()?.avatarUri != null }
        val alice = runBlocking { bob.contacts.observeAll().first() }.single()
        assertArrayEquals(saved.readBytes(), runBlocking { bob.api.downloadAvatar(alice.userId).body()!!.bytes() })
        val shown = BitmapFactory.decodeFile(Uri.parse(alice.avatarUri!!.substringBefore("?")).path)
        assertEquals(shown.width, shown.height)
        scope.cancel()
        bob.db.close()
    }

    @Test
    fun anonymousTelemetryStartedWithTheAppIsAcceptedByTheServer() {
        // The app's debug HTTP log (PathOnlyLoggingInterceptor) names each call's status.
        until("telemetry accepted") {
            ShadowLog.getLogsForTag("HTTP").any { it.msg.startsWith("POST /api/telemetry/blob -> 200") }
        }
    }
}
