package org.evvato.sync

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.evvato.sync.server.StandInServer
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command's host (not a test; surefire runs it only when named, see README "Start"):
 * starts the server stand-in unless `sync.baseUrl` is given, boots SyncApplication and MainActivity
 * under Robolectric, keeps them running for `start.seconds` (default 5) and saves the window to
 * `start.png` (default target/start.png).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = SyncApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private var server: StandInServer? = null
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            if (System.getProperty("sync.baseUrl") == null) {
                server = StandInServer(0, listOf("PH-123456789")).apply { start() }
                System.setProperty("sync.baseUrl", "http://127.0.0.1:${server!!.listeningPort}/")
            }
        }
        override fun after() { server?.stop() }
    }).around(rule)

    @Test
    fun run() {
        // The compose clock moves 100 ms per step, so endless animations advance without
        // keeping the main looper busy.
        rule.mainClock.autoAdvance = false
        val end = System.currentTimeMillis() + (System.getProperty("start.seconds") ?: "5").toLong() * 1000
        while (System.currentTimeMillis() < end) {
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
