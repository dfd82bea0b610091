package org.evvato.sync

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import org.evvato.sync.server.StandInServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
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
    @Test
    fun run() {
        val server = if (System.getProperty("sync.baseUrl") == null) {
            StandInServer(0, listOf("PH-123456789")).apply { start() }
                .also { System.setProperty("sync.baseUrl", "http://127.0.0.1:${it.listeningPort}/") }
        } else null
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val end = System.currentTimeMillis() + (System.getProperty("start.seconds") ?: "5").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            // Runs what is due on the main thread; the clock stands still, so the welcome screen's
            // endless pulse animation does not keep the looper busy.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        val view = activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        val out = File(System.getProperty("start.png") ?: "target/start.png")
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("start: window saved to ${out.absolutePath}")
        server?.stop()
    }
}
