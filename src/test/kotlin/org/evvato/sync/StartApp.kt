package org.evvato.sync

import android.app.Application
import android.app.Service
import android.graphics.Bitmap
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaRecorder
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Range
import android.util.Size
import android.view.PixelCopy
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import kotlin.math.PI
import kotlin.math.sin
import org.evvato.sync.server.StandInServer
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.shadows.util.DataSource

/**
 * The start command's host (not a test; surefire runs it only when named, see README "Start"):
 * starts the server stand-in unless `sync.baseUrl` is given, boots SyncApplication and MainActivity
 * under Robolectric, keeps them running for `start.seconds` (default 5) and saves the window to
 * `start.png` (default target/start.png). It does the device's part that Robolectric leaves out:
 * the app's native library folder holds the xray launcher, the network is validated, a back camera,
 * a microphone and a speaker are present, and the services the app starts are created and started.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = SyncApplication::class, qualifiers = "w360dp-h640dp-xhdpi", shadows = [MicrophoneStandIn::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    companion object {
        private var server: StandInServer? = null

        /** Runs before Robolectric creates the Application, so the app's clients see these settings. */
        @ClassRule @JvmField val serverRule = object : ExternalResource() {
            override fun before() {
                if (System.getProperty("sync.baseUrl") == null) {
                    server = StandInServer(0, listOf("PH-123456789")).apply { start() }
                    System.setProperty("sync.baseUrl", "http://127.0.0.1:${server!!.listeningPort}/")
                }
                if (System.getProperty("sync.probe.healthUrl") == null) {
                    System.setProperty("sync.probe.healthUrl", System.getProperty("sync.baseUrl").trimEnd('/') + "/api/health")
                }
            }
            override fun after() { server?.stop() }
        }
    }

    private val rule = createAndroidComposeRule<MainActivity>()
    private val services = mutableMapOf<String, ServiceController<out Service>>()

    @get:Rule val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            // Android creates the manifest's content providers at process start, Robolectric does not:
            // androidx.startup's runs ProcessLifecycleInitializer, without which the app never sees
            // itself in the foreground (PresenceTracker would report the user away).
            Robolectric.setupContentProvider(InitializationProvider::class.java, "org.evvato.sync.androidx-startup")
            // The installed app's native library folder holds the xray launcher
            // (SYNC_ENGINES_CP, set by the pom, names the classes it runs).
            val lib = Files.createTempDirectory("sync-lib").toFile()
            File("stubs/engines/libxray.so").copyTo(File(lib, "libxray.so")).setExecutable(true)
            app.applicationInfo.nativeLibraryDir = lib.absolutePath
            validateNetwork()
            addBackCamera()
            addSpeaker()
        }
    }).around(rule)

    /** Creates and starts the services the app asked for, as Android would (Robolectric only records them). */
    @Suppress("UNCHECKED_CAST")
    private fun startRequestedServices() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val name = intent.component?.className ?: continue
            services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }.withIntent(intent).startCommand(0, services.size)
        }
    }

    @Test
    fun run() {
        // The compose clock moves 100 ms per step, so endless animations advance without
        // keeping the main looper busy.
        rule.mainClock.autoAdvance = false
        val end = System.currentTimeMillis() + (System.getProperty("start.seconds") ?: "5").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            startRequestedServices()
            rule.mainClock.advanceTimeBy(100)
            Thread.sleep(100)
        }
        val view = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // A hardware-rendered copy of the window, as the screen shows it (the bars' blur needs it).
        System.setProperty("robolectric.pixelCopyRenderMode", "hardware")
        var result = -1
        PixelCopy.request(rule.activity.window, bmp, { result = it }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        check(result == PixelCopy.SUCCESS) { "PixelCopy: $result" }
        val out = File(System.getProperty("start.png") ?: "target/start.png")
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("start: window saved to ${out.absolutePath}")
    }
}

/** Makes the default network validated, as a device's is once it reaches the internet. */
fun validateNetwork() {
    val cm = ApplicationProvider.getApplicationContext<Application>().getSystemService(ConnectivityManager::class.java)!!
    val net = cm.activeNetwork!!
    val caps = (cm.getNetworkCapabilities(net) ?: ShadowNetworkCapabilities.newInstance()).also {
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
    shadowOf(cm).setNetworkCapabilities(net, caps)
    shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(net, caps) }
}

/**
 * The camera stand-in (a camera is a device): a back-facing camera registered with Robolectric's camera
 * shadows, described as far as CameraX's init reads it. It gives no frames: Robolectric starts no capture session.
 */
fun addBackCamera() {
    val sizes = StreamConfigurationMapBuilder.newBuilder()
    // The HAL formats CameraX's output surfaces use: BLOB (JPEG), IMPLEMENTATION_DEFINED, YUV_420_888.
    listOf(0x21, 0x22, 0x23).forEach { f -> listOf(Size(640, 480), Size(320, 240)).forEach { sizes.addOutputSize(f, it) } }
    val camera = ShadowCameraCharacteristics.newCameraCharacteristics()
    shadowOf(camera).apply {
        set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
        set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
        set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 640, 480))
        set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30)))
        set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f)
        set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build())
    }
    val cameras = ApplicationProvider.getApplicationContext<Application>().getSystemService(CameraManager::class.java)!!
    shadowOf(cameras).addCamera("0", camera)
}

/**
 * The microphone stand-in (a microphone is a device), registered with `@Config(shadows = ...)`: it hears a
 * steady 440 Hz tone. stop() writes what it heard while recording (paused stretches left out, timed by the
 * looper's clock) to the output file as 16-bit mono PCM WAV; getMaxAmplitude gives the tone's level.
 */
@Implements(MediaRecorder::class)
class MicrophoneStandIn : ShadowMediaRecorder() {
    private var stretchStart: Long? = null
    private var heardMs = 0L

    @Implementation override fun start() { super.start(); resume() }
    @Implementation protected fun pause() { stretchStart?.let { heardMs += SystemClock.uptimeMillis() - it }; stretchStart = null }
    @Implementation protected fun resume() { stretchStart = SystemClock.uptimeMillis() }
    @Implementation protected fun getMaxAmplitude(): Int = if (stretchStart != null) LEVEL else 0

    @Implementation override fun stop() {
        pause()
        super.stop()
        val samples = (heardMs * RATE / 1000).toInt()
        val wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        wav.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(RATE).putInt(RATE * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        repeat(samples) { wav.putShort((LEVEL * sin(2 * PI * 440 * it / RATE)).toInt().toShort()) }
        File(outputPath).writeBytes(wav.array())
    }

    private companion object {
        const val RATE = 8000
        const val LEVEL = 8000
    }
}

/**
 * The speaker stand-in (a speaker is a device): Robolectric's MediaPlayer plays each file for as long as the
 * audio in it lasts, read from its WAV header (byte rate at offset 28, data length at 40). Other sources
 * are refused, as Robolectric's MediaPlayer refuses them by default.
 */
fun addSpeaker() = ShadowMediaPlayer.setMediaInfoProvider { source ->
    val name = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) as String
    runCatching {
        val header = File(Uri.parse(name).path ?: name).inputStream().use { it.readNBytes(44) }
        val wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
        ShadowMediaPlayer.MediaInfo((wav.getInt(40) * 1000L / wav.getInt(28)).toInt(), 0)
    }.getOrNull()
}
