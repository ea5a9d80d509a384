/*
 * The KDoc below describes the run itself. The code follows a single hop: it rebuilds the activity
 * that the splash started, using that same intent, lets it run for 500 ms, then prints every
 * visible text and draws the window at 1080×1920. NATIVE graphics mode makes Robolectric draw real
 * pixels into the bitmap, so the PNG shows the actual screen.
 */
package com.renletor.vpn

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.renletor.vpn.activities.SplashActivity
import java.io.File
import java.nio.file.Path
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import panel.PanelServer

/**
 * The app's start, not a test: `mvn -B test -Dtest=StartApp` (see README). Starts the panel
 * stand-in unless -Drenletor.panel_url names another panel, launches SplashActivity, follows the
 * screens that it opens, prints their texts and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        // A panel URL passed in from outside is kept. Otherwise a local server is started and all
        // three URLs point at it. That server is not stopped at the end.
        if (System.getProperty("renletor.panel_url").isNullOrBlank()) {
            val port = PanelServer(Path.of("stubs/panel/panel.json")).start(0)
            System.setProperty("renletor.panel_url", "http://127.0.0.1:$port")
            System.setProperty("renletor.speedtest_url", "http://127.0.0.1:$port")
            System.setProperty("renletor.ip_urls", "http://127.0.0.1:$port/ip")
        }
        println("Panel : " + System.getProperty("renletor.panel_url"))
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var next: android.content.Intent? = null
        // Waits up to 15 s for the splash to open the next screen. If none opens, the splash
        // itself is printed and drawn.
        waitUntil(15_000) { shadowOf(activity).nextStartedActivity?.also { next = it } != null }
        next?.let {
            // The class is loaded from the intent's component name, so whichever activity the
            // splash chose is the one built.
            val cls = Class.forName(it.component!!.className).asSubclass(Activity::class.java)
            activity = Robolectric.buildActivity(cls, it).setup().get()
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        println("Écran : " + activity.javaClass.simpleName)
        val root = activity.window.decorView
        printTexts(root)
        // Exact measure specs give the window a definite size, which layout and draw need before
        // the bitmap can be filled.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val bmp = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Capture : target/screen.png")
    }

    private fun printTexts(v: View) {
        // A view that is not VISIBLE is skipped along with its whole subtree, so hidden texts are
        // not printed.
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotBlank()) println("  " + v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) printTexts(v.getChildAt(i))
    }
}
